/*
 * Works out whether the current user belongs to one of a fixed set of regions on an older
 * framework version, and derives the user id and the TD account id from that. Everything depends
 * on two inputs: the game type tag from GameManager and the framework version stored in config. A
 * user counts as a regional user only when the tag matches a listed region and the version is not
 * of the form 2.x.y. Every property is computed on each read, so changes to config or the game
 * type tag take effect on the next read.
 */
package app.device

import android.app.content.utils.ext.config
import android.app.content.utils.ext.chooseValue
import android.text.TextUtils
import app.game.GameManager
import AppLog.Logger
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

object IntSdkInfo {
    /**
     * Compared against the game type tag ignoring case, so a tag of "id" or "Id" matches "ID".
     */
    private val regionCodes = arrayOf("IN", "ID", "BR", "GW", "VN", "PBR", "PID")

    val userIdKey = "_int_user_id"

    val commonUserIdKey = "_int_common_user_id"

    val cocosFrameVersionKey = "_int_cocos_frame_version"

    val intVersion: String
        get() {
            // When nothing is stored, the version is inferred from the region: a listed region
            // gets "1.0.0", which later fails the 2.x.y check, and every other tag gets "2.0.0".
            var version = config.getString(cocosFrameVersionKey, "")
            if (TextUtils.isEmpty(version)) {
                version = if (isInSupportedRegion) {
                    "1.0.0"
                } else {
                    "2.0.0"
                }
            }
            Logger.info("getINTVersion: $version")
            return version
        }

    /**
     * 判定是否标识支持的地区代码
     */
    private val isInSupportedRegion: Boolean
        private get() {
            val codes: MutableList<String> = ArrayList()
            for (regionCode in regionCodes) {
                if (regionCode.equals(GameManager.getGameTypeTag(), ignoreCase = true)) {
                    codes.add(regionCode)
                }
            }
            // True as soon as any listed code equals the tag; duplicates in the list would not
            // change the result.
            return codes.isNotEmpty()
        }

    /**
     * 验证版本号是否无效，标识旧版本
     */
    private val isVersionInvalid: Boolean
        private get() {
            val version: String = intVersion
            return TextUtils.isEmpty(version) || !isValidVersion(version)
        }

    private fun isValidVersion(version: String): Boolean {
        val pattern: Pattern = Pattern.compile("^2(\\.\\d+){2}$")
        val matcher: Matcher = pattern.matcher(version)
        return matcher.find()
    }

    val isIntRegionUser: Boolean
        get() {
            // A valid 2.x.y version always wins: a stored "2.1.0" makes even a listed region
            // false.
            if (!isVersionInvalid) {
                return false
            }
            return isInSupportedRegion
        }

    // 取值：user，key 为 commonUserIdKey
    // 但老版本数据仍用的 userIdKey，所以加上此兼容逻辑
    val userId: String
        get() = config.getString(
                chooseValue(isIntRegionUser, userIdKey, commonUserIdKey),
                ""
            )

    val upperRegion: String
        get() = GameManager.getGameTypeTag().uppercase(Locale.getDefault())

    /**
     * 获取到TD的 AccountId
     */
    fun getTdAccountId(): String {
        var uid: String = userId
        if (isIntRegionUser) {
            // With tag "id" and user id "123" the result is "ID-123"; other users get the bare id,
            // which may be empty when nothing is stored.
            uid = upperRegion + "-" + uid
        }
        Logger.info("getTDAccountId: $uid")
        return uid
    }
}
