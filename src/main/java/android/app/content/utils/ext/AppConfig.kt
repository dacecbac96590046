package android.app.content.utils.ext

import android.app.content.ad.ShowAdPage
import android.content.Intent
import android.os.Build
import device.AppUtils
import app.device.DeviceUtils
import game.AppHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import storage.StoreManager

/**
 * The store is created on first read of config.
 */
private val configLazy: Lazy<StoreManager> = lazy { createConfig() }
/**
 * With SupervisorJob, a failing child does not cancel its siblings or the scope. Neither scope is
 * cancelled here.
 */
val mainScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
val ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
val config: StoreManager get() = configLazy.value

/**
 * Turns each common value into its string form, so sdk 33 becomes "33".
 */
fun toStringMap(): Map<String,String>{
    val dataMap =  mutableMapOf<String,String>()
    commonParams().entries.forEach {
        dataMap[it.key] = it.value.toString()
    }
   return dataMap
}

/**
 * Uses the activity class registered in AppHolder when present, otherwise ShowAdPage. The intent
 * is built on AppHolder.context.
 */
fun buildAdIntent(): Intent {
    val activityClass = AppHolder.getActivityClass()
    return if (activityClass == null) {
        val myIntent = Intent(AppHolder.context, ShowAdPage::class.java)
        myIntent
    } else {
        val myIntent = Intent(AppHolder.context, activityClass)
        myIntent
    }
}


private fun createConfig(): StoreManager {
    return StoreManager.getStore()
}
/**
 * Builds a new map on every call, reading each value at that moment, so callers may change it
 * freely.
 */
fun commonParams():MutableMap<String, Any>{
    return mutableMapOf(
        "type" to AppHolder.gameType(),
        "platform" to "Android",
        "aid" to DeviceUtils.getShellDeviceId(),
        "chn" to AppHolder.channel,
        "mcc" to DeviceUtils.getSimCountryIso2(),
        "cgi" to DeviceUtils.getNetworkCountryIso2(),
        "lang" to DeviceUtils.getLanguage2(),
        "pkg" to AppUtils.getPackageName2(),
        "appName" to AppUtils.getAppName(),
        "versionCode" to AppUtils.getVersionCode(),
        "versionName" to AppUtils.getVersionName(),
        "model" to Build.MODEL,
        "manufacturer" to Build.MANUFACTURER,
        "release" to Build.VERSION.RELEASE,
        "sdk" to Build.VERSION.SDK_INT
    )
}
