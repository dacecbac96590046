/*
 * Each lookup parses the installed package file at context.packageResourcePath through
 * ApiResultFactory.parse and returns one field of the result, or an empty string when parsing
 * yields null. Nothing is cached, so every call parses the file again.
 */
package app.apk

import android.content.Context
import java.io.File

object ApkMetadata {

    fun getExtraValue(context: Context, key: String): String {
        val info = ApiResultFactory.parse(File(context.packageResourcePath)) ?: return ""
        return info.getApkExtraValue(key)
    }

    fun getAgentId(context: Context): String {
        val info = ApiResultFactory.parse(File(context.packageResourcePath)) ?: return ""
        return info.agentID
    }

    fun getChannel(context: Context): String {
        val info = ApiResultFactory.parse(File(context.packageResourcePath)) ?: return ""
        return info.channel
    }

    fun getReferId(context: Context): String {
        val info = ApiResultFactory.parse(File(context.packageResourcePath)) ?: return ""
        return info.referID
    }
}
