/*
 * Shared app-wide helpers: a lazily fetched StoreManager config, two coroutine scopes on the Main
 * and IO dispatchers, a map of common device and app parameters, and an ad intent builder.
 * commonParams gathers values from GameManager, DeviceUtils, AppInfo and Build. toStringMap
 * converts those values to strings.
 */
package android.app.content.utils.ext

import android.app.content.ad.ShowAdPage
import android.content.Intent
import android.os.Build
import app.device.AppInfo
import app.device.DeviceUtils
import app.game.GameManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import storage.StoreManager

/**
 * The lazy delegate defers reading StoreManager.instance until config is first read, then reuses
 * that value.
 */
private val configLazy: Lazy<StoreManager> = lazy { createConfig() }
/**
 * SupervisorJob keeps one failed child coroutine from cancelling the scope or its other children.
 */
val mainScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
val ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
val config: StoreManager get() = configLazy.value

fun toStringMap(): Map<String,String>{
    val dataMap =  mutableMapOf<String,String>()
    commonParams().entries.forEach {
        // Non-string values are stringified, e.g. the Int "sdk" value 34 becomes "34".
        dataMap[it.key] = it.value.toString()
    }
   return dataMap
}

/**
 * Uses the activity class registered in GameManager when present, otherwise ShowAdPage. The intent
 * is built on GameManager.mContext.
 */
fun buildAdIntent(): Intent {
    val activityClass = GameManager.getActivityClass()
    return if (activityClass == null) {
        Intent(GameManager.mContext, ShowAdPage::class.java)
    } else {
        Intent(GameManager.mContext, activityClass)
    }
}


private fun createConfig(): StoreManager {
    return StoreManager.instance
}
fun commonParams():MutableMap<String, Any>{
    // A new mutable map is built on each call, so callers can add entries without affecting other
    // callers.
    return mutableMapOf(
        "type" to GameManager.getTypeName(),
        "platform" to "Android",
        "aid" to DeviceUtils.getShellDeviceId(),
        "chn" to GameManager.getChannel(),
        "mcc" to DeviceUtils.simCountryIso2,
        "cgi" to DeviceUtils.networkCountryIso2,
        "lang" to DeviceUtils.getLanguage(),
        "pkg" to AppInfo.getPackageName(),
        "appName" to AppInfo.getAppName(),
        "versionCode" to AppInfo.getVersionCode(),
        "versionName" to AppInfo.getVersionName(),
        "model" to Build.MODEL,
        "manufacturer" to Build.MANUFACTURER,
        "release" to Build.VERSION.RELEASE,
        "sdk" to Build.VERSION.SDK_INT
    )
}
