/*
 * Holds process-wide state for a game shell in one singleton: init stores the context and debug
 * flag, gives WebView a per-process data directory and starts the lifecycle and network watchers,
 * so init must run before anything that reads mContext. The brand, set through setBrandChannel or
 * read back from config or manifest metadata, drives detectGameType, which picks the default entry
 * URL that getCacheIntUrl caches under SP_GAME_URL. Launch methods build an intent on the main
 * scope and start it from the stored context, and enterIntGame can open a browser instead and
 * finish the caller after 200 ms. Login is awaited by suspending until a cached voucher check or a
 * NetDataHelper callback resumes the coroutine.
 */
package app.game

import android.app.Activity
import android.app.content.data.ReportData
import android.app.content.helper.OneSignalManager
import android.app.content.utils.AppLifecycleObserver
import android.app.content.net.log.ReportManager
import android.app.content.utils.ext.appendQueryParams
import android.app.content.utils.ext.buildAdIntent
import android.app.content.utils.ext.config
import android.app.content.utils.ext.getJsonString
import android.app.content.utils.ext.ioScope
import android.app.content.utils.ext.mainScope
import android.app.content.utils.ext.openBrowser
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.webkit.WebView
import analytics.AdjustHelper
import analytics.ThinkingDataManager
import app.device.AppInfo
import app.device.DeviceUtils
import app.device.IntSdkInfo
import app.device.NetworkUtils
import app.device.SystemUtils
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Feedback
import io.sentry.protocol.Message
import io.sentry.protocol.User
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import AppLog.Logger
import app.netdata.NetDataHelper

object GameManager {

    private var fileProvider = "fileProvider"
    /**
     * Empty until detectGameType runs; after that it holds "PKM", "GR" or "PK".
     */
    private var gameTypeTag: String = ""

    private var isDebug: Boolean = false

    /**
     * Reset to "h5" by every startUrl call and read back through getStartType.
     */
    private var startType = "h5"
    private var channel: String = ""
    private var brand: String = ""
    private var thirdData = ""
    /**
     * Lazy, so the metadata is read once on first access and that value is kept, while orientation
     * re-reads the metadata on every access.
     */
    val defaultOrientation by lazy { orientation }
    /**
     * Reading this before init throws UninitializedPropertyAccessException; checkContext tests
     * isInitialized to fail with its own message instead.
     */
    lateinit var mContext: Context

    private var count: Int = 0

    private var activityClass: Class<*>? = null

    private val orientation: String
        get() {
            // A missing or empty APP_ORIENTATION entry falls back to "landscape".
            var orientation = AppInfo.getMetaData("APP_ORIENTATION")
            if (orientation.isEmpty()) {
                orientation = "landscape"
            }
            return orientation
        }

    /**
     * Set together with isDebug in init, so isDebugFlag and isDebugMode report the same value.
     */
    private var debugFlag: Boolean = false

    @JvmStatic
    fun init(context: Context, isDebug: Boolean) {
        mContext = context

        this.isDebug = isDebug
        this.debugFlag = isDebug

        // The logger is set up first so the log calls later in init already have a target.
        Logger.init(mContext, this.isDebug)
        Logger.setLogLevel(Log.INFO)
        // 按进程区分 WebView 数据目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = AppInfo.getProcessName(context)
            Logger.info("GameInit", "getCurrentProcessName: $processName")
            // WebView requires the suffix to be set before any WebView is used in the process, and
            // each process needs its own data directory, so this runs early in init.
            WebView.setDataDirectorySuffix(processName.toString())
        }

        // OneSignal pre-init runs only in the main process; the other setup steps run in every
        // process.
        if (AppInfo.isMainProcess(mContext)) {
            //OneSignal初始化
            OneSignalManager.preInit(mContext)
        }
        AppLifecycleObserver.getInstance().init()

        NetworkUtils.registerNetworkCallback()

        Logger.info("GameInit", "init: isDebug=" + isDebug + ", " + Logger.getLogFolder())
    }

    fun isDebugFlag(): Boolean {
        return debugFlag
    }

    // 是否开启调试模式
    val isDebugMode: Boolean
        get() = this.isDebug

    fun getActivityClass(): Class<*>? {
        return activityClass
    }


    @JvmStatic
    fun getChannel(): String {
        return channel
    }

    /**
     * 设置包名标识及渠道号
     *
     * @param brand   包名标识
     * @param channel 渠道号
     */
    @JvmStatic
    fun setBrandChannel(brand: String, channel: String) {
        // Only the brand is persisted under "sp_brand"; the channel lives in memory and is empty
        // again after a restart until this is called.
        this.channel = channel
        this.brand = brand
        config.putString("sp_brand", this.brand)
        Logger.info("GameInit", "setBrdChannel: brand=$brand,channel=$channel")
    }

    @JvmStatic
    fun getBrand(): String {
        // The brand is taken from memory first, then the "sp_brand" config entry, then APP_BRAND
        // metadata; for example, after a restart with "sp_brand" saved, the saved value is
        // returned without touching metadata.
        var brand =
            if (this.brand.isNullOrEmpty()) config.getString("sp_brand") else this.brand
        if (brand.isNullOrEmpty()) {
            brand = AppInfo.getMetaData("APP_BRAND")
        }
        Logger.info("GameInit", "getBrand: $brand")
        return brand
    }

    /*渠道获取得第三方配置信息*/
    @JvmStatic
    fun setThirdConfig(thData: String) {
        this.thirdData = thData

        Logger.info("GameInit", "setThirdConfig: mThData=$thData")

        // Sentry user, AdjustHelper and ThinkingDataManager setup happen in this callback, so they
        // wait for the ad id to be resolved.
        AdjustHelper.resolveGoogleAdId { onThirdConfigReady(it) }
    }

    // 仅在配置非空时设置
    @JvmStatic
    fun applyThirdConfig(thData: String) {
        // An empty string is ignored, so the previously stored third-party config stays in place.
        if (thData.isNotEmpty()) {
            setThirdConfig(thData)
        }
    }

    /**
     * Order is Sentry user first, then AdjustHelper, then ThinkingDataManager.
     */
    private fun onThirdConfigReady(value: String) {
        // 设Sentry用户
        setSentryUser()
        //Adjust启动访问
        AdjustHelper.initFromConfig()
        //ThinkingData初始化、启动
        ThinkingDataManager.init()
    }

    fun getCount(): Int {
        return count
    }

    fun setCount(count: Int) {
        this.count = count
    }

    fun checkContext() {
        // This fails until init has assigned mContext.
        if (!::mContext.isInitialized) {
            throw IllegalArgumentException("You must init first!")
        }
    }

    fun getContext(): Context {
        return mContext
    }

    /**
     * Sends one event report of the given type through the report manager.
     */
    @JvmStatic
    fun reportEvent(type: String, msg: String) {
        ReportManager.instance.sendReportLogs(ReportData(type, msg))
    }

    fun getThirdData(): String {
        return this.thirdData
    }

    @JvmStatic
    fun getCacheIntUrl(): String {
        // Only an empty cache triggers getDefaultIntUrl; once a URL is stored, later brand changes
        // do not alter it. If the default is also empty, the empty value is stored and recomputed
        // on the next call.
        var url = config.getString("SP_GAME_URL")
        if (url.isEmpty()) {
            url = getDefaultIntUrl()
            config.putString("SP_GAME_URL", url)
        }
        Logger.info("GameInit", "getCacheIntUrl: $url")
        return url
    }

    @JvmStatic
    fun detectGameType(): GameType {
        // "apk" is removed first, and the longer "pkm"/"r5m" checks must precede "pk"/"r5" because
        // "pkm" also contains "pk"; for example "pkmapk" becomes "pkm" and yields R5M with tag
        // "PKM", while "grpk" matches "gr" first and yields GR.
        val brand = getBrand().replace("apk", "")
        return when {
            brand.contains("pkm", ignoreCase = true) ||
                    brand.contains("r5m", ignoreCase = true) -> {
                gameTypeTag = "PKM"
                GameType.R5M
            }
            brand.contains("gr", ignoreCase = true) -> {
                gameTypeTag = "GR"
                GameType.GR
            }
            brand.contains("pk", ignoreCase = true) ||
                    brand.contains("r5", ignoreCase = true) -> {
                gameTypeTag = "PK"
                GameType.R5
            }
            else -> {
                gameTypeTag = "PK"
                GameType.R5
            }
        }
    }

    @JvmStatic
    fun getDefaultIntUrl(): String {
        val gameType = detectGameType()
        var defaultIntUrl = ""
        // In debug mode no default URL is chosen, so the result stays empty and no skin is
        // appended.
        if (!isDebug) {
            when (gameType) {
                GameType.R5M -> defaultIntUrl = "https://app.host-three.example"
                GameType.GR -> defaultIntUrl = "https://app.host-four.example"
                GameType.R5 -> {
                    // The R5 choice depends on the orientation at call time, so the same brand can
                    // give different URLs.
                    if(SystemUtils.isPortrait()){
                        defaultIntUrl = "https://portal-one.example"
                    }else {
                        defaultIntUrl = "https://app.host-two.example/?skin=skin-r5-2"
                    }
                }

                GameType.Unknown -> {}
            }
        }
        val skin = getJsonString("skin")
        Logger.info("GameInit","getDefaultIntUrl: url=$defaultIntUrl,isDebug=$isDebug,skin=$skin")
        // Only a skin value starting with "skin-" is appended as a query parameter, and only to a
        // URL that has a host.
        if(defaultIntUrl.isNotEmpty() && skin.startsWith("skin-")) {
            defaultIntUrl = appendQueryParams(defaultIntUrl, "skin" to skin)
        }
        Logger.info("GameInit", "getDefaultIntUrl:$gameType=$defaultIntUrl")
        return defaultIntUrl

    }

    @JvmStatic
    fun startUrl(url: String, isIntGame: Boolean) {
        // Every launch marks the start type as "h5", whatever it was before.
        startType = "h5"
        Logger.info("GameInit", "startUrl: url=$url,isIntGame=$isIntGame")
        if (isIntGame) {
            // Global AdjustHelper and ThinkingDataManager parameters are set before the game
            // activity is started, and only for int games.
            prepareIntGame()
        }
        mainScope.launch {
            val intent = buildAdIntent().apply {
                putExtra("url", url)
                putExtra("isIntGame", isIntGame)
                // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
                // makes Android throw, so the flag is added in that case only.
                if (mContext !is Activity) {
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            mContext.startActivity(intent)
        }
    }

    @JvmStatic
    fun getTypeName(): String {
        // Returns the enum name, for example "R5M" for a "pkm" brand.
        val gameType = detectGameType()
        if (gameType == GameType.Unknown) {
            return ""
        }
        return gameType.name
    }

    @JvmStatic
    fun captureSentry(tag: String, msg: String, slevel: SentryLevel = SentryLevel.ERROR) {
        // The tag becomes the event message and the msg plus device and account metadata go into
        // its params; the level defaults to ERROR.
        val event = SentryEvent()

        // 构建 Message
        val message = Message().apply {
            setMessage(tag)
            setParams(
                mutableListOf(
                    "msg: $msg",
                    "brand: ${AppInfo.getMetaData("APP_BRAND")}",
                    "channel: ${AppInfo.getMetaData("APP_CHANNEL")}",
                    "device_id: ${DeviceUtils.getShellDeviceId()}",
                    "user_id: ${IntSdkInfo.getTdAccountId()}",
                    "google_adid: ${AdjustHelper.getGoogleAdId()}"
                )
            )
        }
        event.message = message

        // 应用打印级别
        event.level = slevel

        // 发送到 Sentry
        Sentry.captureEvent(event)
    }

    @JvmStatic
    fun sendFeedback(reportData: ReportData) {
        Logger.info("GameInit", "sentryFeedback: $reportData")
        // 构建反馈对象
        val feedback = Feedback(reportData.message).apply {
            contactEmail = reportData.email
            // The feedback name falls back from the report's user_id to the ThinkingData account
            // id and then to the shell device id, using the first non-empty one.
            name = reportData.user_id.ifEmpty {
                IntSdkInfo.getTdAccountId().ifEmpty { DeviceUtils.getShellDeviceId() }
            }
            url = reportData.url
            unknown = mutableMapOf(
                "brand" to AppInfo.getMetaData("APP_BRAND"),
                "channel" to AppInfo.getMetaData("APP_CHANNEL"),
                "device_id" to DeviceUtils.getShellDeviceId(),
                "user_id" to IntSdkInfo.getTdAccountId(),
                "google_adid" to AdjustHelper.getGoogleAdId()
            )
        }

        Sentry.captureFeedback(feedback)
    }

    /**
     * 启动并取消 对应Activity宿主
     */
    @JvmStatic
    fun enterIntGame(activity: Activity, h5url: String = "", finishCurrent: Boolean = true) {
        // An empty h5url falls back to the raw SP_GAME_URL entry, read directly, so no default URL
        // is computed here when that entry is empty.
        var openUrl = h5url
        if (openUrl.isEmpty()) {
            openUrl = config.getString("SP_GAME_URL")
        }
        // 构造 Uri 并解析参数
        val uri = Uri.parse(openUrl)
        Logger.info("GameInit", "enterIntGame: $openUrl")
        // 检查是否要使用外部浏览器
        val openInBrowser = uri.getBooleanQueryParameter("openBrowser", false)
        if (!openInBrowser) {
            startUrl(openUrl, true)                     //启动内部游戏
            // The no-argument Handler binds to the calling thread's Looper, so this branch needs a
            // Looper thread; the 200 ms delay lets the new activity start before the caller is
            // finished.
            Handler().postDelayed({
                finishActivity(finishCurrent, activity)
            }, 200)
            return
        }
        mainScope.launch {
            activity.openBrowser(openUrl)
            //延时执行主线程回收
            Handler().postDelayed({
                finishActivity(finishCurrent, activity)

            }, 200)
        }
    }

    /**
     * With finishCurrent false the calling activity is kept alive behind the game.
     */
    private fun finishActivity(finishCurrent: Boolean, activity: Activity) {
        //打开游戏之后是否销毁Activity
        if (finishCurrent) {
            activity.finish()
        }
    }

    @JvmStatic
    suspend fun awaitLogin(): Boolean = suspendCancellableCoroutine { cont ->
        ioScope.launch {
            val cacheValue = getCacheIntUrl()
            if (NetDataHelper.instance.isVoucherValid(cacheValue)) {
                cont.resume(true)
                NetDataHelper.instance.markLoggedIn()
            } else {
                NetDataHelper.instance.setLoginCallback(LoginResultCallback(cont))
            }
        }
    }


    /**
     * Called from startUrl before an int game launches.
     */
    fun prepareIntGame() {
        AdjustHelper.configGlobalParams()
        ThinkingDataManager.setCommonProperties()
    }


    /**
     * Runs only after checkLoginState sees a successful login.
     */
    fun stopIntGame() {
        AdjustHelper.fetchAttribution()

    }

    fun getStartType(): String {
        return startType
    }

    fun getGameTypeTag(): String {
        return gameTypeTag
    }

    fun getFileProviderAuthority(): String {
        return fileProvider
    }

    /**
     * Adapts the continuation to the (Boolean) -> Unit callback shape that setLoginCallback takes,
     * passing the login result straight to resume.
     */
    private class LoginResultCallback(private val cont: CancellableContinuation<Boolean>) :
        (Boolean) -> Unit {
        override fun invoke(loggedIn: Boolean) {
            cont.resume(loggedIn)
        }
    }

    // 设置 Sentry 用户信息
    @JvmStatic
    fun setSentryUser() {
        // The user id is the Android id, and the data map carries the same metadata keys that
        // sendFeedback attaches.
        Sentry.setUser(User().apply {
            id = DeviceUtils.androidId
            data = mutableMapOf(
                "brand" to AppInfo.getMetaData("APP_BRAND"),
                "channel" to AppInfo.getMetaData("APP_CHANNEL"),
                "device_id" to DeviceUtils.getShellDeviceId(),
                "user_id" to IntSdkInfo.getTdAccountId(),
                "google_adid" to AdjustHelper.getGoogleAdId()
            )
        })
    }

    /**
     * 检查登录状态并执行后续操作
     * @param onLoggedIn 当用户已登录时执行的操作
     * @param onNotLoggedIn 当用户未登录时执行的可选操作
     */
    @JvmStatic
    fun checkLoginState(onLoggedIn: (() -> Unit)?, onNotLoggedIn: (() -> Unit)?) {
        // awaitLogin suspends without blocking the main thread, and either callback then runs on
        // mainScope; a null callback means nothing runs for that outcome.
        mainScope.launch {
            if (awaitLogin()) {
                stopIntGame()
                onLoggedIn?.invoke()
            } else {
                onNotLoggedIn?.invoke()
            }
        }
    }

    /**
     * detectGameType returns only R5, R5M or GR.
     */
    enum class GameType {
        R5,
        R5M,
        GR,
        Unknown
    }
}
