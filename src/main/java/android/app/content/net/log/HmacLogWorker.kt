/*
 * Background job that resends stored reports: it gathers each config key starting with "Hmac_",
 * parses each stored JSON string into ReportData with gson, and passes it to ReportManager's
 * suspending send. With no connection, or when anything in the loop throws, the run asks
 * WorkManager to retry. Otherwise it succeeds even if some sends fail.
 */
package android.app.content.net.log

import android.app.content.data.ReportData
import android.app.content.utils.ext.config
import android.app.content.utils.ext.gson
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.device.NetworkUtils
import AppLog.Logger

class HmacLogWorker(mContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(mContext, workerParams) {

    private val TAG = "HmacLogWorker"

    override suspend fun doWork(): Result {
        // 检查网络连接状态

        if (!NetworkUtils.isConnected()) {
            Logger.info(TAG, "dealErrorReports: Network error~")
            // Retry lets WorkManager schedule another attempt under its backoff policy, so pending
            // reports are kept.
            return Result.retry()
        }
        return try {
            val keyList = config.getAllKeys().filter {
                it.startsWith("Hmac_")
            }
            Logger.info(TAG, "dealErrorReports: ${keyList.joinToString()}")
            for (key in keyList) {
                val reportValueStr = config.getString(key)
                // runCatching turns a gson parse exception into null, so one malformed entry does
                // not abort the loop.
                val reportData = runCatching { gson.fromJson(reportValueStr, ReportData::class.java) }.getOrNull()
                // A report that is corrupt or parses to null can never be sent, so it is removed.
                // The send result is only logged and never fails the worker.
                if (reportData == null) {
                    config.remove(key)
                    continue
                }
                val resultOk = ReportManager.instance.sendReportSuspend(reportData)
                Logger.info(TAG, "dealErrorReports: $key===>${resultOk}")
            }
            Result.success()
        } catch (e: Exception) {
            // Any other exception, such as from reading config or sending, retries the whole
            // batch, and the next run reads all matching keys again.
            Result.retry()
        }
    }
}
