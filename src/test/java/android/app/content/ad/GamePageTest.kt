/*
 * Drives ShowAdPage and ThirdWebPage under Robolectric against a local backend. The tests cover
 * URL building, the floating WebMenu, push click types across the lifecycle, file choosing, the
 * loading overlay, domain failover on Retry, the JS bridge and leaving a third-party page. The
 * WebView is watched through its Robolectric shadow: the last loaded URL, the last evaluated
 * script, the registered clients and the android interface. Page events are faked by calling those
 * clients' callbacks directly, and Device.idleUntil runs queued work until a condition holds.
 */
package android.app.content.ad

import android.app.Activity
import android.app.content.helper.OneSignalManager
import android.app.content.utils.ext.config
import android.app.content.utils.ext.openUrlInWebView
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebSettings
import android.webkit.WebResourceRequest
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.BackendStandIn
import standin.Device

@RunWith(RobolectricTestRunner::class)
class GamePageTest {
    /**
     * Built with each test instance, so every test gets its own backend; stop runs after each
     * test.
     */
    private val backend = BackendStandIn().start()

    @Before
    fun prepare() = Device.prepare()

    @After
    fun stop() = backend.stop()

    /**
     * Sets the url and isIntGame extras, runs the activity through setup, and waits until the
     * WebView has loaded something, so callers can read lastLoadedUrl at once.
     */
    private fun open(url: String, isIntGame: Boolean, page: Class<out ShowAdPage> = ShowAdPage::class.java): ShowAdPage {
        val intent = Intent(RuntimeEnvironment.getApplication(), page).putExtra("url", url).putExtra("isIntGame", isIntGame)
        val activity = Robolectric.buildActivity(page, intent).setup().get()
        Device.idleUntil { shadowOf(activity.webHelper.webView).lastLoadedUrl != null }
        return activity
    }

    /**
     * Lists every descendant depth-first, each child before its own subtree, without the group
     * itself.
     */
    private fun ViewGroup.all(): List<View> =
        (0 until childCount).map { getChildAt(it) }.flatMap { listOf(it) + ((it as? ViewGroup)?.all() ?: emptyList()) }

    private inline fun <reified T : View> ViewGroup.find(): List<T> = all().filterIsInstance<T>()

    private fun content(page: ShowAdPage) = page.findViewById<ViewGroup>(android.R.id.content)!!

    @Test
    fun theGamePageLoadsTheUrlWithTheBridgeAndAppliesItsScreenConfig() {
        val page = open("https://game.standin.test/game/?orientation=1&hoverMenu=true", isIntGame = true)
        // The loaded URL keeps the query and appends jsb=android.post, which names the android
        // interface's post method. hoverMenu=true adds exactly one WebMenu.
        assertEquals("https://game.standin.test/game/?orientation=1&hoverMenu=true&jsb=android.post",
            shadowOf(page.webHelper.webView).lastLoadedUrl)
        assertEquals(1, content(page).find<WebMenu>().size)
        // The game page refuses mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webHelper.webView.settings.mixedContentMode)
        // the int game re-applies its own orientation on resume; another page keeps the query's
        val other = open("https://game.standin.test/other/?orientation=1", isIntGame = false)
        // orientation=1 in the query gives SCREEN_ORIENTATION_PORTRAIT.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, other.requestedOrientation)
    }

    @Test
    fun theIntGamePageKeepsBackAndMarksPushClickTypesThroughItsLifecycle() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowAdPage::class.java)
            .putExtra("url", "https://game.standin.test/game/").putExtra("isIntGame", true)
        val controller = Robolectric.buildActivity(ShowAdPage::class.java, intent).setup()
        // clickType follows the lifecycle: 1 after the first resume, 0 while paused, 3 on a later
        // resume and 2 after a restart. Back on the game page does not finish it.
        assertEquals(1, OneSignalManager.clickType)
        controller.pause()
        assertEquals(0, OneSignalManager.clickType)
        controller.resume()
        assertEquals(3, OneSignalManager.clickType)
        controller.pause().stop().restart()
        assertEquals(2, OneSignalManager.clickType)
        controller.get().onBackPressed()
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun aChosenFileReachesThePage() {
        val page = open("https://game.standin.test/game/", isIntGame = true)
        var chosen: Array<Uri>? = null
        // The chooser callback records the URIs the page would get.
        shadowOf(page.webHelper.webView).webChromeClient!!.onShowFileChooser(page.webHelper.webView, { chosen = it }, null)
        val request = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        val picture = Uri.parse("content://media/external/images/1")
        // The result goes through webHelper.onActivityResult with the request code the chooser
        // started with, and the picked Uri reaches the callback unchanged.
        page.webHelper.onActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(picture))
        assertArrayEquals(arrayOf(picture), chosen)
    }

    /**
     * A bare GET request; the WebView client reads its URL and main-frame flag.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * One connect error, used for both sub-resource and main-frame failures.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription() = "refused"
    }

    @Test
    fun aFailedImageKeepsThePageLoadingUntilFullProgressShowsIt() {
        val page = open("https://game.standin.test/game/", isIntGame = true)
        val webView = page.webHelper.webView
        val loading = page.webHelper.loadingLayout!!
        // A failed image is not a main-frame request, so at 60 percent the spinner still shows and
        // Retry stays hidden. Only progress 100 hides the overlay.
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://game.standin.test/logo.png", mainFrame = false), error)
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 60)
        assertTrue(loading.isShown)
        assertFalse(loading.find<Button>().single().isShown)
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 100)
        assertFalse(loading.isShown)
    }

    @Test
    fun retryOnTheErrorStateSwitchesDomainsAndBackOntoAMenuDomainWithOneMenu() {
        // Two domains in order: the first carries hoverMenu=true, and the saved game URL carries
        // the skin that is added to whichever domain loads.
        config.putString("SP_GAME_DOMAINS", "https://game.standin.test/game/?hoverMenu=true,https://down.standin.test/game/")
        config.putString("SP_GAME_SKIN", "skin-b")
        config.putString("SP_GAME_URL", "https://game.standin.test/game/?hoverMenu=true&skin=skin-b")
        val page = open("https://game.standin.test/game/?hoverMenu=true&skin=skin-b", isIntGame = true)
        val webView = page.webHelper.webView
        fun failAndRetry(nextHost: String) {
            // A main-frame error on the current URL must show Retry, and clicking it must load the
            // next host.
            shadowOf(webView).webViewClient.onReceivedError(webView, request(webView.url!!, mainFrame = true), error)
            val retry = content(page).find<Button>().single { it.text == "Retry" }
            assertTrue(retry.isShown)
            retry.performClick()
            Device.idleUntil { shadowOf(webView).lastLoadedUrl!!.startsWith(nextHost) }
        }
        failAndRetry("https://down.standin.test")
        // The second domain's entry has no hoverMenu, so only the skin and jsb are added. The new
        // URL without jsb is saved as SP_GAME_URL.
        assertEquals("https://down.standin.test/game/?skin=skin-b&jsb=android.post", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://down.standin.test/game/?skin=skin-b", config.getString("SP_GAME_URL"))
        // A second failure goes back to the first domain, which brings hoverMenu back. The count
        // of one WebMenu shows the menu is not added twice.
        failAndRetry("https://game.standin.test")
        assertEquals("https://game.standin.test/game/?hoverMenu=true&skin=skin-b&jsb=android.post", shadowOf(webView).lastLoadedUrl)
        assertEquals(1, content(page).find<WebMenu>().size)
    }

    @Test
    fun aPageCallReachesOpenPushAndAnUnknownMethodAnswersAnError() {
        val page = open("https://game.standin.test/game/", isIntGame = true)
        val webView = page.webHelper.webView
        // Faking the page start makes the page evaluate a script, which must name both public
        // WebGameBridge functions.
        shadowOf(webView).webViewClient.onPageStarted(webView, webView.url, null)
        Device.idleUntil { shadowOf(webView).lastEvaluatedJavascript != null }
        val exposed = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(exposed, exposed.contains("openPush") && exposed.contains("handleJsMessage"))

        val bridge = shadowOf(webView).getJavascriptInterface("android") as WebJsBridge
        // openPush returns Unit, answered as an empty string, and the app id ends up under
        // COCOS_ONESINGAL_APPID. An unknown method and text that is not JSON both answer an error.
        assertEquals("", bridge.post("""{"method":"openPush","args":["push-app-1"]}"""))
        assertEquals("push-app-1", config.getString("COCOS_ONESINGAL_APPID"))
        assertTrue(bridge.post("""{"method":"noSuchMethod","args":[]}""").contains("error"))
        assertTrue(bridge.post("not json").contains("error"))
    }

    @Test
    fun aMenuTapWithConfirmAsksAndYesFinishesThePage() {
        val page = open("https://game.standin.test/game/?hoverMenuConfirm=true", isIntGame = false)
        val menu = content(page).find<WebMenu>().single()
        val now = SystemClock.uptimeMillis()
        // a straight sideways drag is no tap: the menu docks on the right and the page stays
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 260f, 10f, 0))
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 260f, 10f, 0))
        // The drag docks the menu at x equal to the content width minus the menu width. It opens
        // no dialog and leaves the page open.
        Device.idleUntil { menu.x > 0f }
        assertEquals(content(page).width - menu.width, menu.x.toInt())
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertFalse(page.isFinishing)
        // A down and an up at the same spot 50 ms apart count as a tap. With hoverMenuConfirm=true
        // the tap asks in a dialog first, and only its positive button finishes the page.
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(page.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Device.idleUntil { page.isFinishing })
    }

    @Test
    fun aThirdPartyPageReturnsToTheGameOnTheLobbyUrl() {
        val game = open("https://game.standin.test/game/", isIntGame = true)
        // Opening a URL from the game starts ThirdWebPage, whose url extra is then opened
        // directly.
        game.openUrlInWebView("https://game.standin.test/third/?lobbyUrl=https://game.standin.test/lobby/")
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(ThirdWebPage::class.java.name, intent.component!!.className)
        val third = open(intent.getStringExtra("url")!!, isIntGame = false, page = ThirdWebPage::class.java)
        val webView = third.webHelper.webView
        val client = shadowOf(webView).webViewClient
        // Another URL is taken over and loaded in the same WebView without leaving the page; the
        // lobbyUrl from the query finishes the page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://game.standin.test/other/"))
        assertFalse(third.isFinishing)
        assertEquals("https://game.standin.test/other/", shadowOf(webView).lastLoadedUrl)
        client.shouldOverrideUrlLoading(webView, "https://game.standin.test/lobby/")
        assertTrue(third.isFinishing)
    }
}
