/*
 * Checks the system actions of SystemUtils, LoadingDialog and the context extensions by looking at
 * what they leave behind. That means the activity's requested orientation and window flags, the
 * clipboard, files on disk, toasts, dialogs, and above all the intents queued on the shadow
 * application. Intent tests register ResolveInfo entries to make a handler resolvable and compare
 * results with and without one. nextStartedActivity removes each intent it returns from the queue,
 * so the order of calls and reads matters.
 */
package app.device

import android.app.Activity
import android.app.content.ad.ThirdWebPage
import android.app.content.utils.ext.openAppByUrl
import android.app.content.utils.ext.openBrowser
import android.app.content.utils.ext.openInAppStore
import android.app.content.utils.ext.shareText
import android.app.content.utils.ext.shareToPackage
import android.app.content.utils.ext.showToast
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.WindowManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Device

@RunWith(RobolectricTestRunner::class)
class SystemActionsTest {
    /**
     * A getter, so every read shadows the current application, and nextStartedActivity on it pops
     * intents one at a time.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun prepare() = Device.prepare()

    /**
     * Makes the package manager resolve the given intent to an activity in packageName, so code
     * that queries for a handler finds this one.
     */
    private fun registerHandler(intent: Intent, packageName: String) {
        shadowOf(Device.context.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main" }
        })
    }

    @Test
    fun orientationsMapAndTheWindowGoesFullScreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Numeric codes and names both map: 1 gives portrait, 2 unspecified, and sensorLandscape
        // user landscape.
        SystemUtils.setOrientation(activity, "1")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        SystemUtils.setOrientation(activity, "2")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        SystemUtils.setOrientation(activity, "sensorLandscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.requestedOrientation)
        // The game orientation is stored first and then applied by applyScreenConfig, which also
        // sets full screen.
        SystemUtils.setGameOrientation("portrait")
        SystemUtils.applyScreenConfig(activity, null, useNotchOfShortEdges = true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // Passing useNotchOfShortEdges gives SHORT_EDGES for the cutout, and leaving it at its
        // default gives NEVER.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.window.attributes.layoutInDisplayCutoutMode)
        SystemUtils.applyScreenConfig(activity, null)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, activity.window.attributes.layoutInDisplayCutoutMode)
        assertFalse(SystemUtils.isPortrait())
    }

    @Test
    fun theClipboardKeepsTheCopiedText() {
        // With nothing copied, the clipboard text is empty, not null.
        assertEquals("", SystemUtils.getClipboardText(Device.context).toString())
        SystemUtils.copyToClipboard(Device.context, "invite-code-9")
        assertEquals("invite-code-9", SystemUtils.getClipboardText(Device.context).toString())
    }

    @Test
    fun googlePlayOpensInThePlayStoreElseInTheBuiltInMarket() {
        // With no Play Store handler registered, the market URI intent starts with no package set,
        // so any market app can take it.
        assertTrue(SystemUtils.openGooglePlay(Device.context, "com.example.game"))
        val market = app.nextStartedActivity
        assertEquals("market://details?id=com.example.game", market.dataString)
        assertNull(market.`package`)

        val play = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game")).setPackage("com.android.vending")
        // Once com.android.vending resolves the intent, the started intent is pinned to that
        // package.
        registerHandler(play, "com.android.vending")
        assertTrue(SystemUtils.openGooglePlay(Device.context, "com.example.game"))
        assertEquals("com.android.vending", app.nextStartedActivity.`package`)
    }

    @Test
    fun clearCacheEmptiesTheCachesAndWebViewData() {
        File(Device.context.cacheDir, "a/b.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        val webData = File(Device.context.dataDir, "app_webview_x/c.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        val kept = File(Device.context.dataDir, "files_kept.txt").apply { writeText("x") }
        SystemUtils.clearCache()
        // The cache directory may be removed or merely emptied, and either passes.
        assertFalse(Device.context.cacheDir.exists() && Device.context.cacheDir.list()!!.isNotEmpty())
        // The app_webview_x directory is removed, while files_kept.txt in dataDir stays.
        assertFalse(webData.parentFile!!.exists())
        assertTrue(kept.exists())
    }

    @Test
    fun aBrowserOpensTheUrlAndWithoutOneThePageOpensInApp() {
        // No activity resolves a browsable view of the URL yet, so openBrowser starts the in-app
        // ThirdWebPage instead.
        Device.context.openBrowser("https://game.standin.test/help/")
        assertEquals(ThirdWebPage::class.java.name, app.nextStartedActivity.component!!.className)

        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://game.standin.test/help/")).addCategory(Intent.CATEGORY_BROWSABLE)
        // After a browser handler is registered, the URL is opened with ACTION_VIEW.
        registerHandler(view, "com.example.browser")
        Device.context.openBrowser("https://game.standin.test/help/")
        val started = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://game.standin.test/help/", started.dataString)
    }

    @Test
    fun storeShareAndAppLinksStartTheirIntents() {
        // openInAppStore reports true and targets com.android.vending even though no handler was
        // registered for it.
        assertTrue(Device.context.openInAppStore("com.example.game"))
        assertEquals("com.android.vending", app.nextStartedActivity.`package`)

        // A null app URL starts nothing, even when a fallback URL is given.
        Device.context.openAppByUrl(null, "https://fallback.example/")
        assertNull(app.nextStartedActivity)
        Device.context.openAppByUrl("game://open", null)
        assertEquals("game://open", app.nextStartedActivity.dataString)

        Device.context.shareText("join me")
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // shareText wraps the share intent in a chooser, and the text sits in the inner intent's
        // EXTRA_TEXT.
        assertEquals("join me", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))

        val image = File(Device.context.getExternalFilesDir(null), "share.png").apply { writeText("png") }
        Device.context.shareToPackage(2, "look", image, "com.example.chat")
        val share = app.nextStartedActivity
        assertEquals("com.example.chat", share.`package`)
        assertEquals("image/*", share.type)
        assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("fileProvider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // With 1 and a file that does not exist, the share goes out as text/plain.
        Device.context.shareToPackage(1, "look", File("missing.png"), "com.example.chat")
        assertEquals("text/plain", app.nextStartedActivity.type)
    }

    @Test
    fun toastAndLoadingDialogShow() {
        showToast(Device.context, "saved")
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LoadingDialog.toggleLoading(activity, true)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Hiding needs no activity, and showing again with a null activity reuses the existing
        // dialog, as the identity check shows.
        LoadingDialog.toggleLoading(null, false)
        assertFalse(dialog.isShowing)
        LoadingDialog.toggleLoading(null, true)
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }
}
