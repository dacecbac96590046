package app.bridge

import android.webkit.WebView

/**
 * What the game bridge needs of the page's WebView.
 */
interface WebBridge {
    /**
     * Runs the block on the WebView's thread.
     */
    fun runOnWebView(runnable: WebView.() -> Unit)

    /**
     * Evaluates JavaScript in the page.
     */
    fun evaluate(js: String)
}
