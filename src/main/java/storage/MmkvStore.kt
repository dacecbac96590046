/*
 * Persists key-value pairs in MMKV's default instance, which is opened encrypted in single-process
 * mode during construction, behind the KeyValueStore interface. Every call goes through the
 * nullable mmkv field, so reads fall back to the caller's default, and writes and removals do
 * nothing when it is null.
 */
package storage

import app.game.GameManager
import AppLog.Logger
import com.tencent.mmkv.MMKV
import org.json.JSONObject

@Suppress("DEPRECATION")
class MmkvStore : KeyValueStore {
    companion object {
        private const val TAG = "SpUtils-MMKVImp"
    }

    private val mmkv: MMKV?

    init {
        // MMKV.initialize must run before defaultMMKV below, and the root storage path it returns
        // is only logged.
        val mmkvPath = MMKV.initialize(GameManager.getContext())
        Logger.debug(TAG, "initialize: mmkvPath=$mmkvPath")
        // Encryption key: package name without dots, padded, first 8 chars
        val paddedName = GameManager.getContext().packageName.replace(".", "") + "aes_key@aes_key@"
        // The appended padding keeps the string at least 8 characters long, so substring(0, 8)
        // cannot throw. For a package name that still has 8 or more characters after the dots are
        // removed, the key is just its first 8 characters.
        val cipherKey = paddedName.substring(0, 8)
        mmkv = MMKV.defaultMMKV(MMKV.SINGLE_PROCESS_MODE, cipherKey)
    }


    override fun putString(key: String, value: String) {
        mmkv?.putString(key, value)
    }

    override fun getString(key: String, defaultValue: String): String {
        return mmkv?.getString(key, defaultValue) ?: defaultValue
    }

    override fun putInt(key: String, value: Int) {
        mmkv?.putInt(key, value)
    }

    override fun getInt(key: String, defaultValue: Int) = mmkv?.getInt(key, defaultValue) ?: defaultValue

    override fun putBoolean(key: String, value: Boolean) {
        mmkv?.putBoolean(key, value)
    }

    override fun getBoolean(key: String, defaultValue: Boolean) =
        mmkv?.getBoolean(key, defaultValue) ?: defaultValue

    override fun getLong(key: String, defaultValue: Long) = mmkv?.getLong(key, defaultValue) ?: defaultValue

    override fun putLong(key: String, value: Long) {
        mmkv?.putLong(key, value)
    }

    override fun remove(key: String) {
        mmkv?.remove(key)
    }

    override fun getAllKeys(): Array<String> {
        return mmkv?.allKeys() ?: emptyArray()
    }

    override fun getAllAsJson(): String {
        return try {
            val allKeys = mmkv?.allKeys() ?: emptyArray()
            val obj = JSONObject()
            for (key in allKeys) {
                // Only keys with the "_int" prefix are exported, and each kept value is read back
                // through getString using the interface's default value.
                if (key.startsWith("_int")) {
                    obj.put(key, getString(key))
                }
            }
            obj.toString()
        } catch (e: Exception) {
            // Any exception is logged, and the method then returns an empty string instead of
            // partial JSON.
            Logger.errorWithThrowable(TAG, "getAll: ", e)
            ""
        }
    }
}
