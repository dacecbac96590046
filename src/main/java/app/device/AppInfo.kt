/*
 * Reads facts about the running app from Android's package and process services: version name and
 * code, label, package name, manifest meta-data and the current process name. Most lookups go
 * through GameManager.getContext(), so that context must be usable before they run; the process
 * checks take a Context from the caller instead. The JvmStatic getters catch any exception, print
 * its stack trace and return an empty string or zero instead of throwing.
 */
package app.device

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.app.ActivityManager
import app.game.GameManager

object AppInfo {

    @JvmStatic
    fun getVersionName(): String {
        try {
            val manager = GameManager.getContext().packageManager
            val info = manager.getPackageInfo(GameManager.getContext().packageName, 0)
            // versionName may be null in the package info, so it is turned into an empty string.
            return info.versionName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    @JvmStatic
    fun getAppName(): String {
        try {
            val packageManager: PackageManager = GameManager.getContext().packageManager
            val applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
            return applicationInfo.loadLabel(GameManager.getContext().packageManager).toString()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return ""
    }

    @JvmStatic
    fun getPackageName(): String {
        try {
            return GameManager.getContext().packageName
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return ""
    }


    @JvmStatic
    fun getVersionCode(): Int {
        try {
            val manager = GameManager.getContext().packageManager
            val info = manager.getPackageInfo(GameManager.getContext().packageName, 0)
            return info.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    fun isMainProcess(context: Context): Boolean {
        // True only when the process name equals the package name, so a secondary process such as
        // package:remote, or the unknown fallback, gives false.
        return context.packageName == getProcessName(context)
    }

    fun getProcessName(context: Context): String? {
        // From Android P the framework reports the name directly; older versions scan the running
        // processes for this pid and keep unknown when none matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        var currentProcessName = "unknown"
        val pid = Process.myPid()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (info in am.runningAppProcesses) {
            if (info.pid == pid) {
                currentProcessName = info.processName
            }
        }
        return currentProcessName
    }


    fun getMetaData(key: String): String {
        val pm = GameManager.getContext().packageManager
        val packageName = GameManager.getContext().packageName
        val applicationInfo: ApplicationInfo
        var value: Any? = ""
        try {
            applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            value = applicationInfo.metaData[key]
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // A missing key leaves null in value, which the template renders as the text null, while a
        // NameNotFoundException keeps the empty-string default.
        return "${value}"
    }


}
