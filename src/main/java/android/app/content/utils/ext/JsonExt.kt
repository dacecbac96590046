/*
 * JSON helpers sharing one lazily created Gson. Objects are serialized with Gson and re-parsed
 * into org.json types. Parse failures yield an empty JSONObject instead of throwing.
 */
package android.app.content.utils.ext

import org.json.JSONArray
import org.json.JSONObject
import com.google.gson.Gson

/**
 * Gson
 */
private val gsonLazy: Lazy<Gson> = lazy { createGson() }

val gson: Gson
    get() = gsonLazy.value

fun Any?.toJson(): String {
    return gson.toJson(this)
}

private fun createGson(): Gson {
    return Gson()
}

fun Any?.toJsonObject(): JSONObject {
    return try {
        // If re-parsing the Gson output fails, for example because it is a JSON array or
        // primitive, the result is an empty object.
        JSONObject(toJson())
    } catch (e: Exception) {
        JSONObject()
    }
}

fun String?.parseJsonObject(): JSONObject {
    return try {
        // Concatenating with "" turns a null receiver into "null", which fails to parse and yields
        // an empty object.
        JSONObject("" + this)
    } catch (e: Exception) {
        JSONObject()
    }
}

fun JSONArray?.toStringArray(): Array<String?> {
    if (this == null) return emptyArray()
    val array = arrayOfNulls<String>(this.length())
    var index = 0
    while (index < this.length()) {
        array[index] = optString(index)
        index++
    }
    return array
}
