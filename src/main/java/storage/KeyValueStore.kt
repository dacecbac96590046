/*
 * Typed put and get calls by string key, plus listings of every key and of the whole content as
 * JSON.
 */
package storage

/**
 * The key-value backend behind StoreManager: MmkvStore where MMKV loads, SharedPrefsStore
 * elsewhere.
 */
interface KeyValueStore {
    fun putString(key: String, value: String)

    /**
     * Only getString has a default of its own, so it can be called with just a key.
     */
    fun getString(key: String, defaultValue: String = ""): String

    fun putInt(key: String, value: Int)

    fun getInt(key: String, defaultValue: Int): Int

    fun putBoolean(key: String, value: Boolean)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun getLong(key: String, defaultValue: Long): Long

    fun putLong(key: String, value: Long)

    fun remove(key: String)

    fun getAllKeys(): Array<String>

    fun getAllAsJson(): String
}
