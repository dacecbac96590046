package app.bridge

import android.app.content.ad.AdWebHelper
import android.app.content.helper.OneSignalManager
import androidx.fragment.app.FragmentActivity

/**
 * The functions a page may call through the JS bridge (`android.post`). Every public function here
 * is listed to the page in `window.shell_methods`.
 */
class WebGameBridge(private val webBridge: WebBridge) {
    internal var activity: FragmentActivity? = null
    internal var adPage: AdWebHelper? = null

    init {
        // Push clicks reach the page through this bridge.
        OneSignalManager.jsBridge = webBridge
    }

    /**
     * Turns on push with the given OneSignal app id.
     */
    fun openPush(appid: String) {
        val page = activity ?: return
        OneSignalManager.openPush(page, appid)
    }

    /**
     * Hands a page message (orientation, hover menu, a URL or HTML to show) to the page helper.
     */
    fun handleJsMessage(data: String) {
        webBridge.runOnWebView { adPage?.handleJsMessage(data) }
    }
}
