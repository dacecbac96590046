/*
 * Links a WebView page to a WebGameBridge. Page JavaScript calls post with a request string;
 * JsCallProcessor handles it, and the result goes back to the page as the return value. The native
 * side pushes scripts to the page through evaluateJs, which launches them on mainScope.
 * exposeShellMethods publishes the bridge's public and internal method names as
 * window.shell_methods, and resetState reruns it for each new page. WebBridgeImpl is the adapter
 * that gives the bridge access to the WebView.
 */
package android.app.content.ad

import AppLog.Logger
import android.app.content.utils.ext.mainScope
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import bridge.JsCallProcessor
import app.bridge.WebBridge
import app.bridge.WebGameBridge
import kotlinx.coroutines.launch
import kotlin.reflect.KVisibility
import kotlin.reflect.full.declaredMemberFunctions

class WebJsBridge(
    activity: FragmentActivity,
    private val webHelper: AdWebHelper
) {
    private val interfaceName = "IntJsInterface"
    /**
     * Lazy, but the init block reads it, so the bridge is created during construction.
     */
    val bridge by lazy { WebGameBridge(WebBridgeImpl(this)) }
    private val processor by lazy { JsCallProcessor(this.bridge) }

    /**
     * Sets the activity and page before any post call can reach the bridge.
     */
    init {
        bridge.activity = activity
        bridge.adPage = webHelper
    }

    private fun evaluateJs(script: String) {
        // evaluateJs can be reached from the JavaScript-interface thread, so the script is
        // launched on mainScope instead of being run directly.
        mainScope.launch {
            webHelper.webView.evaluateJavascript(
                script
            ) { Logger.debug(interfaceName, "evaluateJs onReceiveValue: $it") }
        }
    }

    fun exposeShellMethods() {
        // Only functions declared on the bridge's runtime class are listed, not inherited ones.
        // Example: foo and bar give the script "var methods = 'foo,bar'.split(',');
        // window.shell_methods = methods;".
        val methods = bridge::class.declaredMemberFunctions
            .filter { func ->
                func.visibility == KVisibility.PUBLIC || func.visibility == KVisibility.INTERNAL
            }.map { func ->
                func.name
            }.joinToString(",")
        //注入对象到window下
        val javascript = String.format(
            "var methods = '%s'.split(','); window.shell_methods = methods;",
            methods
        )
        //去执行这个js代码
        evaluateJs(javascript)
    }

    /**
     * Called when a page starts loading, so the new page gets the list of shell methods again.
     */
    fun resetState() {
        exposeShellMethods()
    }

    /**
     * WebView calls this on its own background thread, not the UI thread, and hands the returned
     * string to JavaScript synchronously.
     */
    @JavascriptInterface
    fun post(request: String): String {
        return processor.handleCall(request)
    }

    internal class WebBridgeImpl(private val owner: WebJsBridge) : WebBridge {

        override fun runOnWebView(runnable: WebView.() -> Unit) {
            // post queues the block on the view's UI thread and runs it with the WebView as
            // receiver.
            owner.webHelper.webView.post { runnable.invoke(owner.webHelper.webView) }
        }

        override fun evaluate(js: String) {
            this.owner.evaluateJs(js)
        }
    }
}
