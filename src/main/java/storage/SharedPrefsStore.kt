/*
 * Persists key-value pairs in the app's default SharedPreferences behind the KeyValueStore
 * interface. Reads go straight to prefs. Every write and removal goes through one Editor created
 * at construction and is committed synchronously before the call returns, and commit's result is
 * ignored.
 */
package storage

import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.game.GameManager
import AppLog.Logger
import org.json.JSONObject

class SharedPrefsStore : KeyValueStore {
    companion object {
        private const val TAG = "SpUtils-SPImp"
    }

    private val prefs: SharedPreferences

    /**
     * This one Editor is reused for every write, and because each put or remove ends in commit(),
     * no edit stays pending between calls.
     */
    private val editor: SharedPreferences.Editor

    init {
        prefs = PreferenceManager.getDefaultSharedPreferences(GameManager.getContext())
        editor = prefs.edit()
    }

    override fun putString(key: String, value: String) {
        editor.putString(key, value).commit()
    }

    override fun getString(key: String, defaultValue: String): String {
        return prefs.getString(key, defaultValue) ?: defaultValue
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    override fun putInt(key: String, value: Int) {
        editor.putInt(key, value).commit()
    }

    override fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value).commit()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    override fun getLong(key: String, defaultValue: Long) = prefs.getLong(key, defaultValue)

    override fun putLong(key: String, value: Long) {
        editor.putLong(key, value).commit()
    }


    override fun remove(key: String) {
        editor.remove(key).commit()
    }

    override fun getAllKeys(): Array<String> {
        return prefs.all.keys.toTypedArray()
    }

    override fun getAllAsJson(): String {
        return try {
            // prefs.all holds each value with its stored type, so the JSON keeps ints, booleans
            // and longs as their own types instead of strings.
            val map = prefs.all
            val obj = JSONObject()
            for ((k, v) in map) {
                // Entries whose key does not start with "_int" are left out, which matches the
                // filter in MmkvStore.
                if (k.startsWith("_int")) {
                    obj.put(k, v)
                }
            }
            obj.toString()
        } catch (e: Exception) {
            Logger.errorWithThrowable(TAG, "getAll: ", e)
            ""
        }
    }
}
