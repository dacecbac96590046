/*
 * Standalone helpers for choosing between values, handling URL strings and converting arbitrary
 * objects to numbers. URL parsing goes through android.net.Uri, and the number conversions return
 * a default instead of throwing.
 */
package android.app.content.utils.ext

import android.net.Uri
import java.util.Locale

fun <T> ifElse(condition: Boolean, ifBlock: () -> T, elseBlock: () -> T): T {
    return if (condition) {
        ifBlock()
    } else {
        elseBlock()
    }
}


fun extractFileName(url: String?): String {
    // With no slash or a trailing slash there is no name segment, so the current time in
    // milliseconds is used. "a/b/c.png" gives "c.png", and "a/b?x=1" gives "b?x=1" because the
    // query is kept.
    if (url == null || url.lastIndexOf("/") == -1 || url.lastIndexOf("/") == url.length - 1) {
        return System.currentTimeMillis().toString()
    }
    return url.substring(url.lastIndexOf("/") + 1)
}


fun <T : Any> chooseValue(condition: Boolean, ifTrue: T, other: T): T {
    return if (condition) ifTrue else other
}

fun appendQueryParams(url: String?, vararg params: Pair<String, String>): String {
    if (url == null) {
        return ""
    }
    val uri = Uri.parse(url)
    // The query is cleared and rebuilt from the merged map, so no key is appended twice.
    val builder = uri.buildUpon().clearQuery()

    // 获取原有的查询参数
    val originalParams = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }

    // 构建新的查询参数
    val query = originalParams.toMutableMap()
    // New pairs override existing keys, but an empty value is skipped and neither adds nor clears
    // a parameter. A key repeated in the original keeps only its first value.
    for (param in params) {
        val key = param.first
        val value = param.second
        if (value.isNotEmpty()
        ) {
            query[key] = value
        }
    }

    // 添加合并后的参数
    for ((key, value) in query) {
        builder.appendQueryParameter(key, value)
    }

    return builder.build().toString()
}


/**
 * 判断两个 URL 的域名是否相同
 */
fun isSameHost(url: String?, url1: String): Boolean {
    return try {
        val uri1 = Uri.parse(url)
        val uri2 = Uri.parse(url1)
        val host1 = uri1.host?.lowercase(Locale.ROOT)
        // Hosts compare case-insensitively. A URL without a host never matches, even another URL
        // without a host.
        host1 != null && host1 == uri2.host?.lowercase(Locale.ROOT)
    } catch (e: Exception) {
        false
    }
}

fun isHttpUrl(url: String?): Boolean {
    if (url.isNullOrEmpty()) {
        return false
    }
    // Any string starting with "http" passes, "https" included; the rest of the scheme is not
    // checked.
    return url.startsWith("http")
}

fun Any?.toFloat(default: Float = 0.0f): Float {
    return if (this != null) {
        try {
            // Numbers convert directly. Anything else is parsed from toString, so "2.5" gives 2.5
            // and "abc" gives the default.
            when (this) {
                is Number -> this.toFloat()
                else -> java.lang.Float.parseFloat(this.toString())
            }
        } catch (e: Exception) {
            default
        }
    } else {
        default
    }
}

fun Any?.toLong(default: Long = 0L): Long {
    if (this != null) {
        try {
            // A Number is truncated, so 3.9 gives 3, but the string "3.9" fails parseLong and
            // gives the default.
            return when (this) {
                is Number -> this.toLong()
                else -> java.lang.Long.parseLong(this.toString())
            }
        } catch (e: Exception) {
            return default
        }
    } else {
        return default
    }
}

fun Any?.toInt(default: Int = 0): Int {
    if (this != null) {
        try {
            // Same rule as toLong: strings must be plain integers, so "12" gives 12 and " 12"
            // gives the default.
            return when (this) {
                is Number -> this.toInt()
                else -> java.lang.Integer.parseInt(this.toString())
            }
        } catch (e: Exception) {
            return default
        }
    } else {
        return default
    }
}
