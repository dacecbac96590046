/*
 * Lenient conversion and string helpers: toLong, toInt and toFloat turn any value into a number or
 * a default, and the String? extensions check, rebuild and split URL-like strings while accepting
 * null.
 */
package android.app.content.utils.ext

import android.net.Uri
import java.util.Locale

/**
 * Numbers convert directly, dropping fractions (3.9 gives 3); anything else is parsed from its
 * text, so "12" gives 12 while "1.5" or null gives default.
 */
internal fun toLong(o: Any?, default: Long = 0L): Long {
    return try {
        o?.let {
            if (it is Number) {
                it.toLong()
            } else {
                it.toString().toLong()
            }
        } ?: default
    } catch (ex: Exception) {
        default
    }
}

/**
 * A Long outside Int range keeps its low 32 bits (4294967297L gives 1), but the same digits as a
 * string fail to parse and give default.
 */
internal fun toInt(o: Any?, default: Int = 0): Int {
    return try {
        o?.let {
            if (it is Number) {
                it.toInt()
            } else {
                it.toString().toInt()
            }
        } ?: default
    } catch (ex: Exception) {
        default
    }
}

internal fun toFloat(o: Any?, default: Float = 0f): Float {
    return try {
        o?.let {
            if (it is Number) {
                it.toFloat()
            } else {
                it.toString().toFloat()
            }
        } ?: default
    } catch (ex: Exception) {
        default
    }
}

/**
 * Choose different actions based on boolean
 *
 * @param ifBlock   action when the receiver is true
 * @param elseBlock action when the receiver is false
 */
fun <R : Any?> Boolean.selectBlock(ifBlock: () -> R, elseBlock: () -> R): R {
    return if (this) ifBlock.invoke() else elseBlock.invoke()
}

fun selectValue(b: Boolean, ifTrue: Any, other: Any): Any {
    return if (b) ifTrue else other
}

fun String?.isHttpUrl(): Boolean {
    return this?.takeIf { it.isNotEmpty() && it.startsWith("http") } != null
}

fun String?.appendParams(vararg params: Pair<String, String>): String {
    if (this == null) return ""
    val mUri = Uri.parse(this)
    // The query is cleared and rebuilt from a map that keeps first-seen order; a new pair replaces
    // a same-named parameter only if its value is non-empty, so "p?x=1&y=2" with y to "3" and z to
    // "" gives "p?x=1&y=3".
    val uriBuilder = mUri.buildUpon().clearQuery()
    val mapParams = mutableMapOf<String, String>()
    mUri.queryParameterNames.forEach {
        mapParams[it] = mUri.getQueryParameter(it) ?: ""
    }
    params.forEach {
        if (it.second.isNotEmpty()) {
            mapParams[it.first] = it.second
        }
    }
    mapParams.forEach {
        uriBuilder.appendQueryParameter(it.key, it.value)
    }
    return uriBuilder.build().toString()
}

fun String?.isSameHost(url1: String): Boolean {
    try {
        val linkHost = Uri.parse(this).host?.lowercase(Locale.ROOT)
        val host = Uri.parse(url1).host?.lowercase(Locale.ROOT)
        // Hosts compare case-insensitively; a null receiver or a URL without a host gives false.
        if (linkHost != null && host != null) {
            return linkHost == host
        }
    } catch (ignore: Exception) {
    }
    return false
}

fun String?.getFileName(): String {
    this?.let {
        // Returns the text after the first slash, so "a/b/c" gives "b/c"; no slash or only a
        // trailing one gives the current time in milliseconds.
        val indexOfSeparator = it.indexOf("/")
        if (indexOfSeparator != -1 && indexOfSeparator != it.length - 1) {
            return it.substring(it.indexOf("/") + 1)
        }
    }
    return System.currentTimeMillis().toString()
}
