/*
 * Four Robolectric test classes check the app's third-party wiring. They cover Sentry's user and
 * event delivery to a local DSN together with Adjust's enable state, a notification click held
 * back until the page opens push, and OneSignal tags built from stored user values. They also
 * cover a failed browser open being tracked. trackedEvents reads the recorded analytics events,
 * one JSON object per line in filesDir, and gives an empty list when that file does not exist.
 */
package app.game

import analytics.AdjustHelper
import com.adjust.sdk.Adjust
import android.app.content.ad.ShowAdPage
import android.app.content.ad.WebJsBridge
import android.app.content.helper.OneSignalManager
import android.app.content.utils.ext.openBrowser
import android.content.Intent
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import java.io.File
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Device

/** the events the ThinkingData stand-in kept */
private fun trackedEvents(): List<JSONObject> =
    File(Device.context.filesDir, "thinkingdata_events.jsonl").takeIf { it.exists() }
        ?.readLines()?.map { JSONObject(it) } ?: emptyList()

@RunWith(RobolectricTestRunner::class)
class SentryAndAdjustTest {
    @Test
    fun theThirdConfigSetsTheSentryUserCaptureReachesTheDsnAndATokenStartsAdjust() {
        Device.prepare()
        val sentryServer = MockWebServer().apply { start() }
        // Each request the Sentry SDK sends takes one queued empty JSON answer; five are queued.
        repeat(5) { sentryServer.enqueue(MockResponse().setBody("{}")) }
        // the DSN is a manifest setting: point it at this machine and start Sentry as its provider does
        val packageInfo = shadowOf(Device.context.packageManager).getInternalMutablePackageInfo(Device.context.packageName)
        // Robolectric's mutable package info lets the test set the manifest meta-data before
        // SentryAndroid.init reads it, so events go to this server under project 1.
        packageInfo.applicationInfo!!.metaData.putString("io.sentry.dsn", "http://public@localhost:${sentryServer.port}/1")
        SentryAndroid.init(Device.context)

        // the application applied the third config at start; a page load waits for Adjust
        var pageLoaded = false
        AdjustHelper.whenInitialized { pageLoaded = true }
        // The callback must not run synchronously; it is expected only once the main looper runs.
        assertFalse(pageLoaded)
        assertTrue(Device.idleUntil { pageLoaded })
        var user: io.sentry.protocol.User? = null
        Sentry.configureScope { user = it.user }
        // The user id is the Android id that Device.prepare writes into Settings.Secure.
        assertEquals("a1b2c3d4e5f60708", user!!.id)
        assertEquals("pk", user!!.data!!["brand"])
        assertEquals("official", user!!.data!!["channel"])

        GameManager.captureSentry("Shell_Test_Tag", "hello sentry")
        Sentry.flush(5000)
        // requestCount tells how many requests arrived, so each takeRequest without a timeout has
        // one waiting; bodies sent with Content-Encoding gzip are unpacked before they are
        // searched.
        val envelopes = (1..sentryServer.requestCount).map {
            val request = sentryServer.takeRequest()
            val bytes = request.body.readByteArray()
            String(if (request.getHeader("Content-Encoding") == "gzip") GZIPInputStream(bytes.inputStream()).readBytes() else bytes)
        }
        // single fails if no envelope, or more than one, mentions the tag.
        val event = envelopes.single { it.contains("Shell_Test_Tag") }
        assertTrue(event, event.contains("msg: hello sentry") && event.contains("brand: pk"))
        sentryServer.shutdown()

        // an SDK that never started answers isEnabled from its saved state (true) and only keeps a
        // switch-off for its start; a started one takes it: the manifest's empty token leaves it off
        fun adjustEnabled(): Boolean? {
            var enabled: Boolean? = null
            Adjust.isEnabled(Device.context) { enabled = it }
            // isEnabled answers through a callback, so the looper is run until it has answered;
            // after the default 20 seconds the function gives null.
            Device.idleUntil { enabled != null }
            return enabled
        }
        Adjust.disable()
        assertEquals(true, adjustEnabled())
        Adjust.enable()
        GameManager.applyThirdConfig("""{"adjust":{"app_token":"a1b2c3d4e5f6"}}""")
        assertEquals(true, adjustEnabled())
        // disable is called again on every poll because a call made before the SDK starts is only
        // kept for later; the loop ends when a started SDK reports false.
        assertTrue(Device.idleUntil { Adjust.disable(); adjustEnabled() == false })
    }
}

@RunWith(RobolectricTestRunner::class)
class PushAndAnalyticsTest {
    @Test
    fun aClickBeforeOpenPushReachesThePageOnceItIsOpened() {
        Device.prepare()
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowAdPage::class.java)
            .putExtra("url", "https://game.standin.test/game/").putExtra("isIntGame", true)
        val page = Robolectric.buildActivity(ShowAdPage::class.java, intent).setup().get()
        val webView = page.webHelper.webView
        // what OneSignal's click listener hands on for a click on a notification
        runBlocking { OneSignalManager.clickFlow.emit(JSONObject().put("click_data", JSONObject().put("campaign", "c-1"))) }
        // The condition never holds, so this runs the main looper for the full 2.5 seconds and
        // gives any early delivery time to happen before the check below.
        Device.idleUntil(2500) { false }
        assertFalse((shadowOf(webView).lastEvaluatedJavascript ?: "").contains("NOTIFICATION_CLICK_MSG"))

        // The page registers its JS bridge under the name android, so the test can post the
        // openPush call through it.
        val bridge = shadowOf(webView).getJavascriptInterface("android") as WebJsBridge
        bridge.post("""{"method":"openPush","args":["push-app-2"]}""")
        assertTrue(Device.idleUntil(10000) { (shadowOf(webView).lastEvaluatedJavascript ?: "").contains("NOTIFICATION_CLICK_MSG") })
        val js = shadowOf(webView).lastEvaluatedJavascript
        // The delivered script must carry the campaign from the click data and a click_type.
        assertTrue(js, js.contains("c-1") && js.contains("click_type"))
        val click = trackedEvents().single { it.getString("event") == "push_message_click" }
        // Exactly one push_message_click event is expected, with click_type 1 for this click.
        assertEquals(1, click.getJSONObject("properties").getInt("click_type"))
    }
}

@RunWith(RobolectricTestRunner::class)
class PushTagsTest {
    @Test
    fun tagsCarryTheUsersLevelsAndRechargeInThousands() {
        Device.prepare()
        // Per-user keys are built from the stored user id, for example _int_u-5_cur_month_lv for
        // u-5.
        android.app.content.utils.ext.config.putString("_int_common_user_id", "u-5")
        android.app.content.utils.ext.config.putString("_int_u-5_cur_month_lv", "12")
        android.app.content.utils.ext.config.putString("_int_u-5_latest_recharge", "25900")
        // Recharge is given in whole thousands, so 25900 becomes 25, and a level with no stored
        // value reads 0.
        assertEquals(mapOf("cur_level" to "12", "last_level" to "0", "recharge" to "25"), OneSignalManager.buildBaseTags())
    }
}

/** the analytics client lives for the process, so this runs in a JVM of its own */
@RunWith(RobolectricTestRunner::class)
class BrowserFailureTrackedTest {
    @Test
    fun anEmptyBrowserUrlIsTrackedAsAFailure() {
        Device.prepare()
        // An empty URL is expected to leave exactly one ta_app_openBrowser_Failed event with this
        // message.
        Device.context.openBrowser("")
        val failed = trackedEvents().single { it.getString("event") == "ta_app_openBrowser_Failed" }
        assertEquals("Open the Url is empty?", failed.getJSONObject("properties").getString("failed_msg"))
    }
}
