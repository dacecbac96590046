/*
 * Collects device identifiers and hardware facts and drives the vibrator. Identifier and info
 * getters first read a cached value from config and only compute and store a new one when the
 * cached value is empty. deviceInfo combines the common params with the CPU, memory and
 * StorageInfo storage JSON once, then caches the combined string. Getters that touch the system go
 * through GameManager.mContext, so that context must be set before they run. The two vibrate
 * methods share one lazily fetched Vibrator and cancel any running vibration before starting
 * another.
 */
package app.device

import android.app.ActivityManager
import android.app.content.utils.ext.config
import android.app.content.utils.ext.toLong
import android.app.content.utils.ext.toStringMap
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.core.app.ActivityManagerCompat

import analytics.AdjustHelper
import app.game.GameManager
import AppLog.Logger

import io.sentry.instrumentation.file.SentryFileReader

import java.io.BufferedReader
import java.io.IOException
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

object DeviceUtils {
    /**
     * The TelephonyManager is fetched on first use of telephonyManager, not when the object loads,
     * so GameManager.mContext only needs to be ready by then.
     */
    private val telephonyManagerLazy = lazy(::createTelephonyManager)
    @JvmStatic
    fun getShellDeviceId(): String {
        // The ID is stored under its own key on the first call and returned unchanged afterwards;
        // shell and Cocos keys are filled separately, so they can hold different values if the
        // fallback changes between their first calls, for instance when androidId hands out a
        // random UUID.
        var deviceID = config.getString("sp_shell_device_id")
        if (deviceID.isEmpty()) {
            deviceID = getFallbackDeviceId()
            config.putString("sp_shell_device_id", deviceID)
        }
        Logger.info("DeviceUtils", "getDeviceID Shell: " + deviceID)
        return deviceID
    }
    @JvmStatic
    fun getCocosDeviceId(): String {
        // Same caching as getShellDeviceId, but under a separate key.
        var deviceID = config.getString("sp_cocos_device_id")
        if (deviceID.isEmpty()) {
            deviceID = getFallbackDeviceId()
            config.putString("sp_cocos_device_id", deviceID)
        }
        Logger.info("DeviceUtils", "getDeviceID Cocos: = " + deviceID)
        return deviceID
    }
    private fun getFallbackDeviceId(): String {
        // The advertising ID from AdjustHelper is preferred; a null, empty or all-zero value falls
        // back to androidId.
        val defaultDeviceID = AdjustHelper.getGoogleAdId()
        Logger.info("DeviceUtils", "getDeviceID getGoogleADID = " + defaultDeviceID)
        // `?.isEmpty() != false` is true both for a null and for an empty string.
        if (defaultDeviceID?.isEmpty() != false || isAllZeros(defaultDeviceID)) {
            return androidId
        } else {
            return defaultDeviceID
        }
    }
    private val telephonyManager: TelephonyManager
        get()  {
            return telephonyManagerLazy.value
        }
    @JvmStatic
    val simCountryIso2: String
        get()  {
            // Any exception, or a null or empty ISO code, yields an empty string instead of
            // propagating.
            try {
                val iso = telephonyManager.simCountryIso
                if (iso.isNullOrEmpty()) {
                    return ""
                } else {
                    return iso
                }
            } catch (e: Exception) {
                return ""
            }
        }
    /**
     * 获取设备信息
     *
     * @return
     */
    @JvmStatic
    val deviceInfo: String
        get()  {
            try {
                val deviceAllInfo = config.getString("Device_ALL_Info")
                // A cached snapshot is reused as first collected, with only startupType
                // overwritten so it carries the current GameManager.getStartType() value.
                if (!deviceAllInfo.isEmpty()) {
                    val deviceInfo = JSONObject(deviceAllInfo)
                    deviceInfo.put("startupType", GameManager.getStartType())
                    return deviceInfo.toString()
                }
                val deviceInfo = JSONObject()
                val commonParams = toStringMap()
                // Each entry of the toStringMap() result becomes a top-level field.
                for (key in commonParams.keys) {
                    deviceInfo.put(key, commonParams.get(key))
                }
                // cpuInfo, memInfo and storageInfo return JSON text, which is re-parsed so each
                // nests as an object instead of an escaped string; JSONObject("") throws, so an
                // empty result from any of them sends the whole getter to the catch.
                deviceInfo.put("cpuInfo", JSONObject(cpuInfo))
                deviceInfo.put("memoryInfo", JSONObject(memInfo))
                deviceInfo.put("storageInfo", JSONObject(StorageInfo.storageInfo))
                deviceInfo.put("startupType", GameManager.getStartType())
                config.putString("Device_ALL_Info", deviceInfo.toString())
                Logger.info("DeviceUtils", "getDeviceInfo: $deviceInfo")
                return deviceInfo.toString()
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.error(
                    "DeviceUtils",
                    "getDeviceInfo获取设备信息失败：" + e.message
                )
            }
            // Nothing is cached after an error, so the next call collects again.
            return ""
        }
    fun getLanguage(): String {
        // Reads system-wide resources, so the result is the language of the device's first
        // preferred locale, not an app-level override.
        return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage() ?: ""
    }
    @JvmStatic
    val memInfo: String
        get()  {
            try {
                val memInfo = config.getString("Device_Mem_Info")
                // Cached after the first success, so DeviceAvailMem reflects free memory at that
                // first call rather than now.
                if (memInfo.isNotEmpty()) {
                    return memInfo
                }
                val activityManager =
                    GameManager.mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                val memInfoResult = JSONObject()
                memInfoResult.put("DeviceTotalMem", memoryInfo.totalMem)
                memInfoResult.put("DeviceAvailMem", memoryInfo.availMem)
                memInfoResult.put(
                    "isLowMemDevice",
                    ActivityManagerCompat.isLowRamDevice(activityManager)
                )
                config.putString("Device_Mem_Info", memInfoResult.toString())
                return memInfoResult.toString()
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.error(
                    "DeviceUtils",
                    "getMemInfo获取内存信息失败：" + e.message
                )
                return ""
            }
        }
    @JvmStatic
    @get:Throws(JSONException::class)
    val cpuInfo: String
        get()  {
            try {
                val cpuInfo = JSONObject()
                // Combines cpuModel with availableProcessors, e.g.
                // {"cpuModel":"Unknown","cpuNumber":8} when no Hardware line exists.
                cpuInfo.put("cpuModel", cpuModel)
                cpuInfo.put("cpuNumber", Runtime.getRuntime().availableProcessors())
                return cpuInfo.toString()
            } catch (e: IOException) {
                e.printStackTrace()
                return ""
            }
        }
    @JvmStatic
    val cpuModel: String
        get()  {
            try {
                // /proc/cpuinfo is scanned line by line and the first line starting with
                // "Hardware" wins; use closes the reader even on that early return.
                BufferedReader(SentryFileReader("/proc/cpuinfo")).use { reader ->
                    var line: String?
                    while ((reader.readLine()).also { line = it } != null) {
                        if (line!!.startsWith("Hardware")) {
                            // Split on ':' and take the part after it, trimmed of whitespace and
                            // control characters: "Hardware\t: ABC123" gives "ABC123".
                            val hardwareParts =
                                line!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                                        .toTypedArray()
                            return hardwareParts[1].trim { it <= ' ' }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Reached when no Hardware line exists or reading fails.
            return "Unknown"
        }
    @JvmStatic
    val networkCountryIso2: String
        get()  {
            try {
                // Same empty-string fallback as simCountryIso2, but for the registered network's
                // country.
                val iso = telephonyManager.networkCountryIso
                if (iso.isNullOrEmpty()) {
                    return ""
                } else {
                    return iso
                }
            } catch (e: Exception) {
                return ""
            }
        }
    @JvmStatic
    val androidId: String
        get()  {
            val deviceId = Settings.Secure.getString(
                GameManager.mContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            Logger.info("DeviceUtils", "getAndroidID: getDeviceID=" + deviceId)
            // An empty ANDROID_ID is replaced with a fresh random UUID that is not stored here, so
            // each such call yields a different value; only the config caching in the device ID
            // getters keeps it stable.
            if (deviceId.isEmpty()) {
                return UUID.randomUUID().toString()
            }
            return deviceId
        }
    private fun createTelephonyManager(): TelephonyManager  {
        return GameManager.mContext
            .getSystemService(
                Context.TELEPHONY_SERVICE
            ) as TelephonyManager
    }
    private fun isAllZeros(input: String): Boolean {
        // Hyphens are stripped so a UUID-shaped string of zeros counts; "0*" also matches an empty
        // result, so "-" returns true.
        val trim = input.replace("-", "")
        // 使用正则表达式检查是否只包含0  
        return trim.matches("0*".toRegex())
    }

    @JvmStatic
    val gsfId: String
        get()  {
            try {
                // Queries the gservices content provider with "android_id" passed as selection
                // arguments, then takes column index 1 of the first row as the value.
                val BASE_URI = Uri.parse("content://com.google.android.gsf.gservices")
                val SELECTION_COLUMNS: Array<String?> = arrayOf<String?>("android_id")
                val resolver = GameManager.mContext.contentResolver
                if (resolver != null) {
                    val cursor =
                        resolver.query(BASE_URI, null, null, SELECTION_COLUMNS, null)
                    if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                        val androidIdStr = cursor.getString(1)
                        cursor.close()
                        val idString: String
                        // An empty value or the literal text "null" yields "".
                        if (TextUtils.isEmpty(androidIdStr) || "null" == androidIdStr) {
                            idString = ""
                        } else {
                            // The decimal string is parsed as a Long and rendered as lowercase
                            // hex, e.g. "255" becomes "ff"; a non-numeric value throws and the
                            // getter returns "".
                            val num = java.lang.Long.parseLong(androidIdStr)
                            idString = java.lang.Long.toHexString(num)
                        }
                        Logger.info(
                            "DeviceUtils",
                            "getGsfId: gsfid=" + idString
                        )
                        return idString
                    }
                    // Closes the cursor when it had no row or too few columns.
                    cursor?.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }
    /**
     * Shared by both vibrate methods and fetched once; if the system offers none it stays null and
     * vibration calls do nothing.
     */
    private var vibrator: Vibrator? = null
    /**
     * 连续震动
     */
    fun vibrateContinuously(durationMs: Long) {
        GameManager.checkContext()
        Logger.info(
            "DeviceUtils",
            "continuedVibrator: $durationMs"
        )
        if (vibrator == null) {
            // From Android 12 (S) the default vibrator comes from VibratorManager; older versions
            // use VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager =
                    GameManager.mContext
                        .getSystemService(VibratorManager::class.java)
                vibrator = vibratorManager?.defaultVibrator
            } else {
                vibrator =
                    GameManager.mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        }
        // Cancelling first makes a new call replace any ongoing vibration instead of queueing
        // behind it.
        vibrator?.cancel()
        // VibrationEffect exists from Android 8 (O); older versions use the plain duration
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (vibrator != null) {
                // 创建一个VibrationEffect对象，指定震动的时长
                val vibrationEffect =
                    VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE)
                // 执行震动
                vibrator!!.vibrate(vibrationEffect)
            }
        } else {
            if (vibrator != null) {
                vibrator!!.vibrate(durationMs)
            }
        }
    }
    fun vibratePattern(patterns: String) {
        Logger.info("DeviceUtils", "amplitudeVibrator: $patterns")
        val timings: MutableList<Long> = ArrayList<Long>()
        // Comma-separated entries are kept only if their value lies in 0..255, e.g. "0,100,300,50"
        // keeps [0,100,50]; empty entries as in "10,,20" are skipped.
        for (entry in patterns.split(",")) {
            if (!entry.isEmpty() && entry
                    .toLong() >= 0 && entry.toLong() <= 255) {
                timings.add(entry.trim().toLong())
            }
        }
        val pattern: LongArray = timings.toLongArray()
        // Nothing is played or cancelled when no entry survived the filter.
        if (pattern.size == 0) {
            return
        }
        GameManager.checkContext()
        if (vibrator == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val defaultVibratorManager = GameManager.mContext
                    .getSystemService(VibratorManager::class.java)
                vibrator = defaultVibratorManager?.defaultVibrator
            } else {
                vibrator =
                    GameManager.mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        }
        vibrator?.cancel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (vibrator != null) {
                // Repeat index -1 plays the waveform once; timings alternate off and on durations
                // in milliseconds, starting with a wait, so [0,100,50] vibrates at once for 100
                // ms, then stays off for 50 ms.
                vibrator!!.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
        } else {
            if (vibrator != null) {
                vibrator!!.vibrate(pattern, -1)
            }
        }
    }
    /***
     * 需要获得焦点
     *
     * @return
     */
    val isNeedFocus: Boolean
        get()  {
            // Only devices whose manufacturer or brand contains the checked name, ignoring case,
            // report false; all others report true.
            val isHonor = Build.MANUFACTURER.contains("Honor", ignoreCase = true) ||
                Build.BRAND.contains("Honor", ignoreCase = true)
            Logger.info("DeviceUtils", "needFocus: isHonor=" + isHonor)
            if (isHonor) {
                return false
            }
            return true
        }
}
