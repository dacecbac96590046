/*
 * Runs a game or ad page in a WebView inside a FragmentActivity. initWebView must run first: it
 * applies the settings, registers the JS bridge object and installs the page clients. loadUrl then
 * adds the bridge query parameter, reads layout options from the decoded URL and loads it. The
 * pageFinished and receivedError flags are shared between the load callbacks and the loading
 * layout, so a main-frame error in game mode keeps the error view up until retry. Retry picks
 * another reachable domain on an IO coroutine, then reloads on the main thread. File picking is
 * answered through onActivityResult, which the activity must forward here.
 */
package android.app.content.ad

import AppLog.Logger
import app.bridge.WebGameBridge
import app.device.DeviceUtils
import app.device.SystemUtils
import app.game.GameManager
import app.netdata.NetDataHelper
import android.app.Activity
import android.app.AlertDialog
import android.app.content.utils.ext.appendQueryParams
import android.app.content.utils.ext.config
import android.app.content.utils.ext.ifElse
import android.app.content.utils.ext.ioScope
import android.app.content.utils.ext.isHttpUrl
import android.app.content.utils.ext.isSameHost
import android.app.content.utils.ext.parseJsonObject
import android.app.content.utils.ext.toFloat
import android.app.content.widget.LoadingLayout
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.text.TextUtils
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one WebView and its host activity for its whole lifetime; the menu, the dialog and the
 * file callback all act on that same activity.
 */
class AdWebHelper(private val activity: FragmentActivity, val webView: WebView) {

    /* 游戏内游戏标志 */
    var isIntGame = false

    /* 页面加载完成标志 */
    private var pageFinished = false

    /* 收到错误标志 */
    private var receivedError = false

    /* 加载状态界面 */
    var loadingLayout: LoadingLayout? = null

    /* 游戏桥接 */
    private var gameBridge: WebGameBridge? = null

    /* Web悬浮菜单 */
    private var webMenu: WebMenu? = null

    /* 检查更新弹框 */
    private var updateDialog: AlertDialog? = null

    /* 日志Tag */
    private val logTag = "WebHelper"

    /* 大厅链接 */
    private var lobbyUrl = ""

    /** 文件选择回调 */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /** 文件选择RequestCode */
    private val fileChooserRequestCode = 103

    /** JS Bridge */
    private val bridgeName = "android"

    /** JS Bridge Method */
    private val bridgeMethod = "post"

    /**
     * The URL decoded as UTF-8, or as it is when it does not decode.
     */
    private fun decodeOrKeep(url: String): String =
        runCatching { URLDecoder.decode(url, "UTF-8") }.getOrDefault(url)

    /**
     * 关闭更新弹框
     */
    private fun dismissUpdateDialog() {
        // Clearing the reference lets showUpdateDialog build a new dialog instead of checking one
        // that is already gone.
        updateDialog?.dismiss()
        updateDialog = null
    }


    /**
     * 显示Web菜单
     */
    private fun showWebMenu(confirm: Boolean = false, hoverYPos: Float = 0.35f) {
        // The menu is created once and reused; its dismiss listener finishes the whole activity,
        // so closing the menu also leaves the page.
        if (webMenu == null) {
            webMenu = WebMenu(activity).apply {
                setMenuListener(object : WebMenu.MenuListener {
                    override fun onDismiss() {
                        activity.finish()
                    }
                })
            }
        }
        // The options are applied again on every call, so a later loadUrl or JS message can change
        // the confirm flag and vertical position of the existing menu.
        webMenu?.needConfirm = confirm
        webMenu?.posY = hoverYPos
        webMenu?.show()
    }

    /**
     * 重载页面
     */
    private fun reloadPage(cacheUrl: String?) {
        val nowUrl = webView.url
        Logger.info(logTag, "reload: cacheUrl=$cacheUrl,nowUrl=$nowUrl,isIntGame=$isIntGame")
        // A different URL is loaded only for in-game pages whose cached address has a host other
        // than the current page, as after switchGameUrl stored a new domain; in every other case
        // the same page is reloaded.
        if (isIntGame && !cacheUrl.isNullOrEmpty() && !isSameHost(nowUrl, cacheUrl)) {
            Logger.info(logTag, "switchReload: loadUrl $cacheUrl")
            loadUrl(cacheUrl)
        } else {
            Logger.info(logTag, "switchReload: reload")
            webView.reload()
        }
    }

    /**
     * 切换域名后刷新
     */
    fun switchGameAndReload() {
        // Domain probing may wait on the network, so it runs on the IO scope, and only the reload
        // moves back to Main, where WebView calls belong.
        ioScope.launch {
            switchGameUrl()
            withContext(Dispatchers.Main) {
                postReload()
            }
        }
    }


    /**
     *  切换游戏Url
     */
    suspend fun switchGameUrl() {
        // An empty config value splits into a single empty entry. firstOrNull returns the first
        // domain whose host differs from the cached one and that passes the availability check, or
        // null when none does.
        val domains = config.getString("SP_GAME_DOMAINS").split(",")
        val host = GameManager.getCacheIntUrl()
        val newHost =
            domains.firstOrNull { !isSameHost(it, host) && NetDataHelper.instance.isUrlAvailable(it) }
        Logger.info(logTag, "switchGameUrl: $newHost")
        // The isHttpUrl check stops a null result before the !! below; when no domain qualifies,
        // the stored game URL stays as it was.
        if (isHttpUrl(newHost)) {
            val gameUrl =
                appendQueryParams(newHost!!, "skin" to config.getString("SP_GAME_SKIN"))
            Logger.info(logTag, "switchGameUrl: gameUrl=$gameUrl")
            config.putString("SP_GAME_URL", gameUrl)
        }
    }

    /**
     * 在主线程启动刷新
     */
    fun postReload() {
        // webView.post queues the reload on the view's thread, so this can be called from any
        // thread.
        val url = GameManager.getCacheIntUrl()
        webView.post { reloadPage(url) }
    }

    /**
     * 需要更新
     */
    fun needUpdate(context: Context): Boolean {
        var isNeedUpdate = false
        try {
            // A throwaway WebView is created only to read the default user agent string, then
            // destroyed.
            val web = WebView(context)
            val webSettings = web.settings
            val ua = webSettings.userAgentString
            Logger.info(logTag, "needUpdate: ua=$ua")
            // Example: for "...Chrome/63.0.3239.111 Mobile..." the slice is
            // "Chrome/63.0.3239.111", the version is "63.0.3239.111" and the major is 63, which is
            // below 64, so it returns true. If "Chrome/" is missing or has no space after it,
            // substring throws, the catch logs the error and the result stays false.
            val startIndex = ua.indexOf("Chrome/")
            val endIndex = ua.indexOf(" ", startIndex)
            val blinkVersion = ua.substring(startIndex, endIndex).replace("Chrome/", "")
            val ver = blinkVersion.substring(0, blinkVersion.indexOf("."))
            if (ver.toInt() < 64) {
                isNeedUpdate = true
            }
            Logger.info(logTag, "needUpdate: isNeedUpdate=$isNeedUpdate")
            web.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.errorWithThrowable(logTag, "needUpdate: ", e)
        }
        return isNeedUpdate
    }

    /**
     * OnActivityResult
     * 文件选择器
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Only results for the chooser request code are handled, and only while a callback is
            // pending. A cancel or a missing Intent answers null and drops the callback.
            if (requestCode == fileChooserRequestCode) {
                if (fileCallback == null) return
                if (resultCode != Activity.RESULT_OK || data == null) {
                    fileCallback?.onReceiveValue(null)
                    fileCallback = null
                    return
                }
                val dataString = data.dataString
                // A single pick arrives as the data URI. Several picks arrive in clipData, whose
                // item URIs are passed on in order as one array.
                if (!TextUtils.isEmpty(dataString)) {
                    val results = arrayOf(Uri.parse(dataString))
                    fileCallback?.onReceiveValue(results)
                } else {
                    val clipData = data.clipData
                    if (clipData == null) {
                        fileCallback?.onReceiveValue(null)
                        fileCallback = null
                        return
                    }
                    val listUri = ArrayList<Uri>()
                    for (i in 0 until clipData.itemCount) {
                        listUri.add(clipData.getItemAt(i).uri)
                    }
                    fileCallback?.onReceiveValue(listUri.toTypedArray())
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Logger.errorWithThrowable(logTag, "onActivityResult: ", ex)
        }

    }


    /**
     *  loadUrl
     */
    fun loadUrl(loadUrl: String, needHandleQuery: Boolean = true) {
        try {
            var url = loadUrl

            //注入JS bridge
            url = appendQueryParams(url, "jsb" to "$bridgeName.$bridgeMethod")

            //解码
            val decodeUri = Uri.parse(decodeOrKeep(url))

            //保存大厅链接
            lobbyUrl = decodeUri.getQueryParameter("lobbyUrl") ?: ""

            Logger.info(logTag, "loadUrl: url=$url")
            Logger.info(logTag, "loadUrl: lobbyUrl=$lobbyUrl")
            // handleJsMessage passes false, because it has already applied its own orientation and
            // menu settings.
            if (needHandleQuery) {
                var orientation = decodeUri.getQueryParameter("orientation")
                // Outside game mode a missing orientation becomes "unspecified"; in game mode it
                // stays null or empty when handed on.
                if (orientation.isNullOrEmpty() && !isIntGame) {
                    orientation = "unspecified"
                }
                // The hover menu is on by default outside game mode and off inside it; an
                // unparsable position falls back to 0.35.
                val menu = decodeUri.getBooleanQueryParameter("hoverMenu", !isIntGame)
                val confirm = decodeUri.getBooleanQueryParameter("hoverMenuConfirm", false)
                val hoverYPos = decodeUri.getQueryParameter("hoverMenuYPos")
                val navBar = decodeUri.getBooleanQueryParameter("navBar", false)
                val cutout = decodeUri.getBooleanQueryParameter("safeCutout", false)
                Logger.info(
                    logTag,
                    "loadUrl: orientation=$orientation,hoverMenu=$menu,navBar=$navBar,safeCutout=$cutout"
                )

                SystemUtils.applyScreenConfig(activity, orientation, cutout, navBar)

                //显示Web菜单
                if (menu) showWebMenu(confirm, hoverYPos.toFloat(0.35f))
            }

            //加载URL
            webView.loadUrl(url)
        } catch (e: Exception) {
            // Any exception here, including one from screen config or the menu, skips the load
            // entirely and is only printed.
            e.printStackTrace()
        }
    }


    /**
     * 销毁WebMenu
     */
    fun dismissWebMenu() {
        webMenu?.dismiss()
    }


    /**
     * 发送关闭事件
     */
    fun sendCloseEvent() {
        // The event reaches only in-game pages. The script relies on a page-side Listener object,
        // and its result is ignored.
        if (isIntGame) {
            webView.evaluateJavascript("Listener.send('CLOSE_EVENT');", null)
        }
    }

    /**
     * 初始化WebView
     */
    fun initWebView() {

        //点击重试
        loadingLayout?.setRefreshListener {
            // Both flags are cleared first, so onProgressChanged updates the loading layout again
            // during the new attempt.
            pageFinished = false
            receivedError = false
            switchGameAndReload()
        }

        //调试设置
        WebView.setWebContentsDebuggingEnabled(GameManager.isDebugMode)

        //常亮
        webView.keepScreenOn = true

        // 获取焦点
        if (DeviceUtils.isNeedFocus) webView.requestFocus()
        webView.isEnabled = true

        //设置字体编码
        webView.settings.defaultTextEncodingName = "utf-8"

        //设置JavaScript
        webView.settings.javaScriptEnabled = true

        // The bridge gets this helper, so calls from page scripts can come back into methods such
        // as handleJsMessage.
        val jsBridge = WebJsBridge(activity, this@AdWebHelper)
        gameBridge = jsBridge.bridge
        // The object is exposed under the same name that loadUrl sends to the page in the jsb
        // parameter.
        webView.addJavascriptInterface(jsBridge, bridgeName)

        //设置Web缩放
        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        // Together with overview mode, the page's viewport width is used and the page is fitted to
        // the screen.
        webView.settings.useWideViewPort = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        webView.settings.loadWithOverviewMode = true
        // A fixed 100 keeps the system font-size setting from scaling page text.
        webView.settings.textZoom = 100

        // 设置支持JavaScript弹窗
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // Lets game audio and video start without a tap.
        webView.settings.mediaPlaybackRequiresUserGesture = false

        //设置存储
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccess = true
        // Pages loaded from file URLs cannot read other files or other origins, while file and
        // content access for the WebView itself stay on.
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false

        //DOM存储API
        webView.settings.domStorageEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

        //混合模式
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        //GPU硬件加速
        webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        //禁用DataBase
        webView.settings.setDatabaseEnabled(false)
        Logger.info(logTag, "initWebView: ${webView.settings.userAgentString}")

        //WebViewClient
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Logger.warn(logTag, "onPageFinished: $url")
                // Marks the load as done, so later main-frame errors no longer switch to the error
                // view.
                pageFinished = true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Logger.warn(logTag, "onPageStarted: $url")
                // Each new page starts with fresh bridge state and a pending load, so errors of
                // this load count again.
                jsBridge.resetState()
                pageFinished = false
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures before the page has finished, and only in game mode,
                // show the error view; subresource errors are just logged. receivedError then
                // holds off progress updates until retry.
                if (request.isForMainFrame && !pageFinished && isIntGame) {
                    receivedError = true
                    loadingLayout?.showError()
                }
                Logger.debug(logTag, "onReceivedError:${error.errorCode},description:${error.description}")
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                Logger.warn(logTag, "onReceivedHttpError:$errorResponse")
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Calling super keeps the default handling, which cancels the load on an SSL
                // error.
                super.onReceivedSslError(view, handler, error)
                Logger.debug(logTag, "onReceivedSslError:$error")
            }

            // Returning true means the WebView never navigates by itself; this method decides
            // every link.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                Logger.warn(logTag, "shouldOverrideUrlLoading  URL:$url")
                try {
                    val uri = Uri.parse(url)
                    //是否第三方游戏
                    val byGame = uri.getBooleanQueryParameter("isThirdGame", false)
                    // A navigation that leaves the page finishes the activity: an empty URL,
                    // isThirdGame=true, or a decoded URL equal to the saved lobbyUrl.
                    if (url.isEmpty() || byGame || decodeOrKeep(url) == lobbyUrl) {
                        //返回游戏
                        activity.finish()
                    } else {
                        // This loads the URL directly instead of through loadUrl, so no jsb
                        // parameter is added and no screen or menu options are applied.
                        view?.loadUrl(url)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return true
            }
        }

        //WebChromeClient
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Only console lines that contain a fixed engine marker text are logged. On a null
                // message, toString yields "null", so no crash occurs.
                if (consoleMessage?.message().toString().contains("Cocos Creator")) {
                    Logger.info(
                        logTag, "onConsoleMessage: ${consoleMessage?.message()} -- " +
                                "From line ${consoleMessage?.lineNumber()} " +
                                "of ${consoleMessage?.sourceId()}"
                    )
                }
                return super.onConsoleMessage(consoleMessage)
            }

            /**
             * 监听页面加载进度
             */
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                Logger.warn(
                    logTag,
                    "onProgressChanged: $newProgress,isReceivedError=$receivedError,isPageFinished=$pageFinished"
                )

                // After an error, progress no longer replaces the error view. Otherwise 100 shows
                // the content and any lower value shows loading.
                if (!receivedError) {
                    ifElse(
                        newProgress > 99,
                        { loadingLayout?.showContent() },
                        { loadingLayout?.showLoading() }
                    )
                }

            }

            /**
             * 监听文件选择
             */
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                Logger.info(logTag, "onShowFileChooser: ")
                fileCallback = filePathCallback
                // The callback is kept until onActivityResult answers it; returning true tells the
                // WebView that this code will answer it.
                val intent = Intent(Intent.ACTION_PICK)
                val acceptTypes = fileChooserParams?.acceptTypes
                if (acceptTypes != null && acceptTypes.isNotEmpty()) {
                    // Accept types are joined with commas into one type string; with no types
                    // given, any type is allowed.
                    intent.type = acceptTypes.joinToString(",")
                } else {
                    intent.type = "*/*"
                }
                val intentChooser = Intent.createChooser(intent, "File Chooser")
                // This request code is the only one that onActivityResult handles.
                activity.startActivityForResult(intentChooser, fileChooserRequestCode)
                return true
            }
        }

    }


    /**
     * 显示升级界面
     */
    fun showUpdateDialog() {
        //检查是否可以显示弹窗
        if (activity.isFinishing || activity.isDestroyed) return

        // Nothing is shown when the activity is finishing or destroyed, when the user chose Never
        // Ask (stored false under this key), or when a dialog is already visible, so repeated
        // calls show at most one dialog.
        if (!config.getBoolean("sp_show_webview_update_dialog", true)) return

        //判断当前弹框是否可见
        if (updateDialog != null && updateDialog!!.isShowing) return

        //初始化Builder
        val builder = AlertDialog.Builder(activity)

        //设置消息内容
        builder.setMessage("Please upgrade Android System WebView for a better experience.")

        //设置确定
        builder.setPositiveButton("Confirm") { _: DialogInterface?, _: Int ->
            //销毁弹窗
            dismissUpdateDialog()

            //打开Web更新界面
            SystemUtils.openGooglePlay(activity, "com.google.android.webview")
        }

        //设置取消
        builder.setNegativeButton("Cancel") { _: DialogInterface?, _: Int ->
            //销毁弹窗
            dismissUpdateDialog()
        }

        //设置中立按钮
        builder.setNeutralButton("Never Ask") { _: DialogInterface?, _: Int ->
            //销毁弹窗
            dismissUpdateDialog()

            //不再显示更新弹框
            config.putBoolean("sp_show_webview_update_dialog", false)
        }

        //创建AlertDialog弹框
        updateDialog = builder.create()

        //显示AlertDialog
        updateDialog?.show()
    }

    /**
     * 处理网页发起的消息
     */
    fun handleJsMessage(data: String) {
        // Expects a JSON object. orientation and hover are applied first, and missing fields fall
        // back to empty text, false and 0 through the opt getters. Malformed JSON is caught and
        // printed.
        try {
            val jsonObject = data.parseJsonObject()
            val orientation = jsonObject.optString("orientation")
            SystemUtils.applyScreenConfig(activity, orientation)
            val hover = jsonObject.optBoolean("hover")
            if (hover) showWebMenu()
            val mode = jsonObject.optInt("type")
            val url = jsonObject.optString("data")
            if (mode == 1) {
                //HTML 源码
                webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null)
            } else {
                //普通链接
                loadUrl(url, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
