/*
 * Holds Android helpers used around game activities: screen orientation, immersive full screen
 * with notch handling, clipboard access, opening the store page and clearing web and file caches.
 * Orientation strings come from the caller or from config, where the stored game orientation falls
 * back to GameManager.defaultOrientation, and each string is turned into an ActivityInfo constant.
 * applyScreenConfig and setIntOpenScreen set the orientation first and then call
 * setActivityFullScreen, which hands the window to setFullScreen. Opening the store tries the Play
 * app, then the Play website, then any handler of a market link, stopping at the first that
 * starts.
 */
package app.device

import android.annotation.SuppressLint
import android.app.Activity
import android.app.content.utils.ext.config
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.game.GameManager
import AppLog.Logger

object SystemUtils {
    // 设置横竖屏
    // "portrait" "unspecified" "sensorLandscape" "1" "2"
    @JvmStatic
    fun setOrientation(activity: Activity, orientation: String?) {
        Logger.info("SystemUtils", "setOrientation: orientation=$orientation")
        // Empty or null input uses the stored game orientation; "1" and "2" are short codes for
        // portrait and unspecified, and any other text passes through unchanged.
        val resolvedOrientation =
            if (orientation.isNullOrEmpty()) {
                getGameOrientation()
            } else {
                when (orientation) {
                    "1" -> "portrait"
                    "2" -> "unspecified"
                    else -> orientation
                }
            }
        // Only "portrait" and "unspecified" are matched exactly; "sensorLandscape", any unknown
        // string and wrong-case values such as "Portrait" all end up as user landscape.
        activity.requestedOrientation = when (resolvedOrientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "unspecified" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> {
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            }
        }
    }

    /**
     * 横竖屏，刘海屏，状态栏
     * @param orientation "portrait" "unspecified" "sensorLandscape"
     */
    @JvmStatic
    @SuppressLint("InlinedApi")
    fun applyScreenConfig(
        activity: Activity,
        orientation: String?,
        useNotchOfShortEdges: Boolean = false,
        enableNavigationInSwipeMode: Boolean = false,
    ) {
        // Orientation is requested before the window flags change, in the same order as
        // setIntOpenScreen.
        setOrientation(activity, orientation)
        setActivityFullScreen(activity, useNotchOfShortEdges, enableNavigationInSwipeMode)
    }


    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?) {
        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Label", text)
        clipboard.setPrimaryClip(clip)
    }

    fun getClipboardText(context: Context): CharSequence {
        var text: CharSequence? = ""
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        // An empty clipboard, a clip with no items or an item that gives no text all return an
        // empty string, so callers never get null.
        if (clip != null && clip.itemCount > 0) {
            text = clip.getItemAt(0).coerceToText(context)
        }
        return text ?: ""
    }

    /**
     * 设置开屏界面的屏幕方向等信息
     * 读取横竖屏参数并应用到activity上
     */
    @JvmStatic
    fun setIntOpenScreen(activity: Activity) {
        // The stored game orientation is read here and passed on, so the logged value is the one
        // that was applied.
        val orientation = getGameOrientation()
        Logger.info("SystemUtils", "setIntOpenScreen: orientation=$orientation")
        setOrientation(activity, orientation)
        setActivityFullScreen(activity)
    }

    /**
     * 全屏，包括【状态栏】或者【底部导航栏】
     * 扩展异形屏，包括【刘海屏】或者【水滴屏】
     * @param enableNavigationInSwipeMode
     * false: 手势模式下，全面屏，适配刘海屏，导航栏隐藏。默认
     * true: 手势模式下，全面屏，适配刘海屏，导航栏显示出来
     */
    @JvmStatic
    fun setFullScreen(
        window: Window,
        useNotchOfShortEdges: Boolean,
        enableNavigationInSwipeMode: Boolean,
    ) {
        // The older system UI visibility flags and FLAG_FULLSCREEN are set only when the
        // navigation bar should stay hidden; in the other mode they are left untouched so the bar
        // can show.
        if (!enableNavigationInSwipeMode) {
            val value =
                (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) // 隐藏navigation bar
            window.decorView.systemUiVisibility = value
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // With decor fitting turned off the content draws behind the system bars, which the hide
        // calls below then remove from view.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInset = WindowInsetsControllerCompat(window, window.decorView)
        windowInset.hide(WindowInsetsCompat.Type.statusBars())
        // 设置为瞬态状态栏 - 滑动后显示并自动隐藏
        windowInset.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (enableNavigationInSwipeMode) {
            windowInset.show(WindowInsetsCompat.Type.navigationBars())
        } else {
            windowInset.hide(WindowInsetsCompat.Type.navigationBars())
        }
        // Display cutout modes exist only from API 28; on older devices the content follows the
        // system default around a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params: WindowManager.LayoutParams = window.attributes
            params.layoutInDisplayCutoutMode =
                if (useNotchOfShortEdges) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            // The changed layout params are assigned back to the window, which is what applies the
            // new cutout mode.
            window.attributes = params
        }
    }

    /**
     * 全屏，包括【状态栏】或者【底部导航栏】
     * 扩展异形屏，包括【刘海屏】或者【水滴屏】
     * @param enableNavigationInSwipeMode
     * false: 手势模式下，全面屏，适配刘海屏，导航栏隐藏。默认
     * true: 手势模式下，全面屏，适配刘海屏，导航栏显示出来
     */
    @JvmStatic
    fun setActivityFullScreen(
        activity: Activity,
        useNotchOfShortEdges: Boolean = false,
        enableNavigationInSwipeMode: Boolean = false,
    ) {
        // 需要全屏
        val window: Window = activity.window
        setFullScreen(window, useNotchOfShortEdges, enableNavigationInSwipeMode)
    }

    /**
     * 用于 int 地区展示 gp 应用商店评分
     */
    @JvmStatic
    fun openGooglePlay(
        context: Context,
        packageName: String,
    ): Boolean {
        // Falls back to the generic market link only when neither the Play app nor the Play
        // website could be opened.
        val success = tryOpenGooglePlay(context, packageName)
        if (!success) {
            Logger.warn("SystemUtils", "Open GooglePlay fail, use build-in market")
            return openBuiltInMarket(context, packageName)
        }
        return success
    }

    private fun tryOpenGooglePlay(context: Context, packageName: String): Boolean {
        var success = true
        try {
            val googlePlayIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=${packageName}")
                // Limiting the intent to the Play Store package means resolveActivity returns null
                // when that app is not installed, which leads to the web fallback.
                `package` = "com.android.vending"
            }
            val googlePlayActivity = googlePlayIntent.resolveActivity(context.packageManager)
            if (googlePlayActivity != null) {
                // NEW_TASK is needed because the context may not be an Activity.
                googlePlayIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(googlePlayIntent)
            } else {
                val webIntent = Intent(Intent.ACTION_VIEW)
                webIntent.data =
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                if (webIntent.resolveActivity(context.packageManager) != null) {
                    webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(webIntent)
                } else {
                    Logger.warn("SystemUtils", "Can not find any component to open GooglePlay")
                    success = false
                }
            }
        } catch (e: Exception) {
            // Any exception while starting an activity, such as a missing handler, makes the
            // method return false, so the caller tries the built-in market.
            Logger.errorWithThrowable("SystemUtils", "Open GooglePlay fail", e)
            success = false
        }
        Logger.info("SystemUtils", "Open GooglePlay $success")
        return success
    }

    private fun openBuiltInMarket(context: Context, packageName: String): Boolean {
        var success = true
        try {
            val marketIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=${packageName}")
            }
            marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // There is no resolveActivity check here; failure is only detected through the
            // exception that startActivity throws when no app handles the market link.
            context.startActivity(marketIntent)
        } catch (e: Exception) {
            Logger.errorWithThrowable("SystemUtils", "Open BuildIn Market fail", e)
            success = false
        }
        return success
    }

    fun getEnvOrientation(): String {
        // An empty stored value falls back to the game's default orientation.
        var env = config.getString("SP_ENV_ORIENTATION")
        if (env.isEmpty()) {
            env = GameManager.defaultOrientation
        }
        Logger.info("SystemUtils", "getEnvOrientation: orientation=$env")
        return env
    }

    fun getGameOrientation(): String {
        // setOrientation uses this value whenever it gets no orientation; it is written by
        // setGameOrientation.
        var game = config.getString("SP_GAME_ORIENTATION")
        if (game.isEmpty()) {
            game = GameManager.defaultOrientation
        }
        Logger.info("SystemUtils", "getGameOrientation: orientation=$game")
        return game
    }

    fun isPortrait(): Boolean {
        // Uses only the default orientation, so a different value stored through
        // setGameOrientation does not change the result.
        return GameManager.defaultOrientation == "portrait"
    }

    fun setGameOrientation(orientation: String) {
        config.putString("SP_GAME_ORIENTATION", orientation)
    }

    fun clearCache() {
        Logger.info("SystemUtils", "clearCache: ")
        try {
            // Removes the WebView databases first, then the internal and external cache
            // directories, then every data directory whose name starts with app_webview.
            GameManager.getContext().deleteDatabase("webview.db")
            GameManager.getContext().deleteDatabase("webviewCache.db")

            // 删除内部缓存
            val dir = GameManager.getContext().cacheDir
            BitmapUtils.deleteRecursively(dir)
            // 删除磁盘缓存
            val externalDir = GameManager.getContext().externalCacheDir
            BitmapUtils.deleteRecursively(externalDir)
            // /data/user/0/包名/app_webview/路径
            // Web缓存
            GameManager.getContext().dataDir.listFiles().forEach {
                if (it.name.startsWith("app_webview")) {
                    Logger.info("SystemUtils", "clearCache: " + it.absolutePath)
                    BitmapUtils.deleteRecursively(it)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
