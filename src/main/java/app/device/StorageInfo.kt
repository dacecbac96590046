/*
 * Reports the data partition's total, used and available bytes through StatFs as a JSON string,
 * which DeviceUtils.deviceInfo nests. Every property reads StatFs afresh, with no caching.
 */
package app.device

import android.os.Environment
import android.os.StatFs
import android.text.TextUtils

import org.json.JSONException
import org.json.JSONObject

object StorageInfo {
    /**
     * 获取某一个目录的总空间
     *
     * @param path 目录路径
     * @return 总存储空间
     */
    private fun getTotalBytes(path: String?): Long  {
        // A null or empty path gives 0 instead of reaching StatFs.
        if (TextUtils.isEmpty(path)) {
            return 0
        }
        val stat = StatFs(path)
        // Block size times block count, e.g. 4096 × 1,000,000 = 4,096,000,000 bytes.
        return stat.blockSizeLong * stat.blockCountLong
    }
    /**
     * 获取某一个目录的可用空间
     *
     * @return 可用存储空间
     */
    private fun getAvailableBytes(path: String?): Long  {
        if (TextUtils.isEmpty(path)) {
            return 0
        }
        val stat = StatFs(path)
        // Counts only blocks available to applications, so it can be lower than the raw free
        // space.
        return stat.blockSizeLong * stat.availableBlocksLong
    }
    val availableDataBytes: Long
        /**
         * 获取data分区的可用空间
         */
        get()  {
            return getAvailableBytes(Environment.getDataDirectory().absolutePath)
        }
    val totalDataBytes: Long
        /**
         * 获取data分区的总空间
         */
        get()  {
            return getTotalBytes(Environment.getDataDirectory().absolutePath)
        }
    @get:Throws(JSONException::class)
    val storageInfo: String
        get()  {
            val storage = JSONObject()
            // Each property access runs a new StatFs query, so "used" comes from separate reads
            // and can drift slightly from total minus the reported available if space changes
            // meanwhile.
            storage.put("total", this.totalDataBytes)
            storage.put(
                "used",
                this.totalDataBytes - this.availableDataBytes
            )
            storage.put("available", this.availableDataBytes)
            return storage.toString()
        }
}
