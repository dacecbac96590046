/*
 * Provides one process-wide key-value facade that picks its backing store once, when instance is
 * first accessed. It uses MMKV when the process is 64-bit and the mmkv native library loads, and
 * SharedPreferences otherwise. Every accessor delegates to that store, and the null-safe calls
 * return a fallback if store is null.
 */
package storage

import android.os.Process
import AppLog.Logger
import com.tencent.mmkv.MMKV

class StoreManager private constructor() {
    companion object {
        /**
         * The SYNCHRONIZED lazy makes concurrent first callers share one instance, so only one
         * backend is constructed.
         */
        val instance: StoreManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { StoreManager() }
    }

    private var store: KeyValueStore?

    init {
        // shouldUseMmkv runs before any caller can reach store, and the chosen backend stays fixed
        // for the life of the instance.
        store = if (shouldUseMmkv()) MmkvStore() else SharedPrefsStore()
    }

    fun putString(key: String, value: String) {
        store?.putString(key, value)
    }

    fun getString(key: String, defaultValue: String = ""): String {
        return store?.getString(key, defaultValue) ?: ""
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return store?.getInt(key, defaultValue) ?: defaultValue
    }

    fun putInt(key: String, value: Int) {
        store?.putInt(key, value)
    }

    fun putBoolean(key: String, value: Boolean) {
        store?.putBoolean(key, value)
    }

    fun getBoolean(key: String, defaultValue: Boolean) = store?.getBoolean(key, defaultValue) ?: false

    fun getLong(key: String, defaultValue: Long = 0L) = store?.getLong(key, defaultValue) ?: defaultValue

    fun putLong(key: String, value: Long) {
        store?.putLong(key, value)
    }

    fun shouldUseMmkv(): Boolean {
        val is64bit = Process.is64Bit()
        Logger.debug("SpUtils", "useMMKV: is64Bit=$is64bit")
        // Both checks always run and are logged. For example, a 32-bit process still attempts to
        // load mmkv here, but the && then gives false, so it gets SharedPrefsStore.
        val hasMMKV = isMmkvAvailable()
        Logger.debug("SpUtils", "useMMKV: hasMMKV=$hasMMKV")
        return is64bit && hasMMKV
    }

    fun remove(key: String) {
        store?.remove(key)
    }

    fun getAllKeys(): Array<String> {
        return store?.getAllKeys() ?: emptyArray()
    }

    fun getAllAsJson(): String {
        return store?.getAllAsJson() ?: ""
    }

    fun isMmkvAvailable(): Boolean {
        return try {
            // Only UnsatisfiedLinkError and ClassNotFoundException are turned into false. Any
            // other throwable propagates out of the constructor, and the lazy instance then stays
            // uninitialised.
            System.loadLibrary("mmkv")
            true
        } catch (e: UnsatisfiedLinkError) {
            Logger.errorWithThrowable("SpUtils", "canLoadMMKV: UnsatisfiedLinkError", null)
            false
        } catch (e: ClassNotFoundException) {
            Logger.errorWithThrowable("SpUtils", "canLoadMMKV: ClassNotFoundException", null)
            false
        }
    }

}
