/*
 * Checks StoreManager's fallback storage when MMKV cannot be used. It covers typed puts and gets,
 * defaults for missing keys, a JSON export limited to keys starting with _int_, and removal.
 */
package storage

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreManagerTest {
    @Test
    fun withoutMmkvTheStoreKeepsValuesInSharedPreferencesAndExportsOnlyIntKeys() {
        val store = StoreManager.instance
        // MMKV's native library does not load in this JVM, so the probe says so
        assertFalse(store.isMmkvAvailable())
        assertFalse(store.shouldUseMmkv())

        store.putString("_int_user", "u-1")
        store.putInt("_int_level", 7)
        store.putString("sp_brand", "pk")
        store.putLong("size", 12L)
        store.putBoolean("flag", true)
        assertEquals("u-1", store.getString("_int_user"))
        // Missing keys give "" for strings without a default, and the passed default otherwise.
        assertEquals("", store.getString("missing"))
        assertEquals("fallback", store.getString("missing", "fallback"))
        assertEquals(12L, store.getLong("size"))
        assertTrue(store.getBoolean("flag", false))
        assertEquals(3, store.getInt("missing", 3))

        val exported = JSONObject(store.getAllAsJson())
        // sp_brand, size and flag stay out of the export because they lack the _int_ prefix;
        // _int_level keeps its int value.
        assertEquals(setOf("_int_user", "_int_level"), exported.keys().asSequence().toSet())
        assertEquals(7, exported.getInt("_int_level"))

        store.remove("_int_user")
        assertFalse(store.getAllKeys().contains("_int_user"))
    }
}
