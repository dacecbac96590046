/*
 * Pins down the extension helpers in utils.ext: query string editing, host and URL checks, lenient
 * number parsing, JSON helpers that fall back instead of throwing, lookups in the third config set
 * through GameManager, email checks, and dp and status bar sizes. Where a helper exists both as a
 * top-level function and as an extension, each test calls both forms, so the two must agree.
 */
package android.app.content.utils.ext

import android.content.res.Resources
import app.device.ScreenUtils
import app.game.GameManager
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Device

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun appendQueryParamsOverridesAndSkipsEmptyValues() {
        // The existing a=1 is replaced by a=2, b is skipped because its value is empty, and c=3 is
        // appended. A null URL gives an empty string.
        assertEquals("https://a.example/x?a=2&c=3", appendQueryParams("https://a.example/x?a=1", "a" to "2", "b" to "", "c" to "3"))
        assertEquals("", appendQueryParams(null, "a" to "1"))
        // Both x entries collapse into the single new value x=3.
        assertEquals("a?x=3", "a?x=1&x=2".appendParams("x" to "3", "y" to ""))
        assertEquals("", (null as String?).appendParams("x" to "1"))
    }

    @Test
    fun hostsCompareWithoutCaseAndNeedAHost() {
        assertTrue(isSameHost("https://Game.Example/a", "http://game.example/b"))
        // Identical strings still do not match when no host can be parsed from them.
        assertFalse(isSameHost("not a url", "not a url"))
        assertFalse(isSameHost(null, "https://game.example"))
        assertTrue("https://game.example/a".isSameHost("https://GAME.example"))
        assertFalse("https://a.example".isSameHost("relative/path"))
        assertTrue(isHttpUrl("https://a") && "http://a".isHttpUrl())
        assertFalse(isHttpUrl("") || isHttpUrl(null) || "ftp://a".isHttpUrl())
    }

    @Test
    fun conversionsTruncateNumbersAndParseStringsExactly() {
        // A number is truncated, 1.5 to 1, while a string must parse exactly, so "1.5" falls back
        // to the default 9.
        assertEquals(1, 1.5.toInt(9))
        assertEquals(9, "1.5".toInt(9))
        assertEquals(0, (null as Any?).toInt())
        assertEquals(3L, "3".toLong())
        assertEquals(7L, "x".toLong(7L))
        assertEquals(0.35f, (null as String?).toFloat(0.35f))
        assertEquals(1.25f, "1.25".toFloat(0f))
        assertEquals(3L, toLong(3.9))
        // 4294967297 is 2^32 + 1, so keeping the low 32 bits gives 1.
        assertEquals(1, toInt(4294967297L))
        assertEquals(0f, toFloat("bad"))
        // For this path, getFileName keeps the last two segments while extractFileName keeps only
        // the last one.
        assertEquals("b/c.png", "a/b/c.png".getFileName())
        assertEquals("c.png", extractFileName("a/b/c.png"))
        assertEquals("yes", chooseValue(true, "yes", "no"))
        assertEquals("no", ifElse(false, { "yes" }, { "no" }))
        assertEquals("no", false.selectBlock({ "yes" }, { "no" }))
    }

    @Test
    fun jsonHelpersNeverThrow() {
        assertEquals("{}", "not json".parseJsonObject().toString())
        assertEquals("{}", (null as String?).parseJsonObject().toString())
        assertEquals(1, mapOf("a" to 1).toJsonObject().getInt("a"))
        assertEquals("{\"a\":1}", mapOf("a" to 1).toJson())
        // Non-string elements such as the number 2 come back in their string form.
        assertArrayEquals(arrayOf<String?>("x", "2"), JSONArray("[\"x\",2]").toStringArray())
        assertEquals(0, (null as JSONArray?).toStringArray().size)
    }

    @Test
    fun thirdConfigValuesAndEmails() {
        GameManager.setThirdConfig("""{"skin":"skin-a","onesignal":{"appid_test":"t-1"}}""")
        assertEquals("skin-a", getJsonString("skin"))
        assertEquals("t-1", getJsonString("onesignal", "appid_test"))
        assertEquals("", getJsonString("missing"))
        assertTrue(isEmail("player@example.com"))
        assertFalse(isEmail("player@") || isEmail("") || isEmail(null))
    }

    @Test
    fun dimensionsUseTheSystemDensity() {
        assertEquals(8f * Resources.getSystem().displayMetrics.density, 8.dpToPx())
        assertEquals(ScreenUtils.statusBarHeight(Device.context), Device.context.getStatusBarHeight())
        assertTrue(Device.context.getStatusBarHeight() > 0)
    }
}
