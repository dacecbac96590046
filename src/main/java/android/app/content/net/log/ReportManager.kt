/*
 * Sends feedback reports to a server and, when a report asks for logs, uploads a zip of recent log
 * files to a presigned URL from the server's response. sendReportLogs first stores the report JSON
 * under its event_id in the app config. ensureConfig then fetches the project config if no voucher
 * host is cached, dispatchReport sends the report, and handleLogResult decides whether to upload
 * logs and when to remove the stored entry. The singleton holds the fetched ReportConfig for all
 * calls, and dealErrorReports schedules HmacLogWorker from the main process.
 */
package android.app.content.net.log

import android.app.content.data.ReportConfig
import android.app.content.data.ReportData
import android.app.content.utils.ext.config as appConfig
import android.app.content.utils.ext.ioScope
import android.app.content.utils.ext.toJson
import app.device.AppInfo
import app.device.LogFiles
import app.game.GameManager
import app.netdata.NetDataHelper
import androidx.work.BackoffPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

// 反馈日志上报管理
class ReportManager private constructor() {
    companion object {
        private const val TAG = "HmacManager"

        /**
         * Single shared instance, created on first access under a lock, so every caller shares the
         * cached config.
         */
        val instance: ReportManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ReportManager() }

        /**
         * Stores a fetched config and reports ready only if it has a voucher host; a null config
         * reports false and keeps the previous config.
         */
        private fun applyConfig(
            function: ((Boolean) -> Unit)?,
            manager: ReportManager,
            config: ReportConfig?
        ) {
            if (config == null) {
                function?.invoke(false)
            } else {
                manager.config = config
                function?.invoke(manager.hasVoucherHost())
            }
        }

        /**
         * When not ready, reports failure with an empty JSON object, so the callback never
         * receives a null object.
         */
        private fun dispatchReport(
            manager: ReportManager,
            data: ReportData,
            function: ((Boolean, JSONObject) -> Unit)?,
            ready: Boolean
        ) {
            if (ready) {
                NetDataHelper.instance.reportLog(manager.config, data) { obj ->
                    handleResponse(function, obj as JSONObject?)
                }
            } else if (function != null) {
                function(false, JSONObject())
            }
        }

        /**
         * A null server response is treated as failure and replaced with an empty object.
         */
        private fun handleResponse(function: ((Boolean, JSONObject) -> Unit)?, obj: JSONObject?) {
            if (obj != null) {
                function?.invoke(true, obj)
            } else if (function != null) {
                function(false, JSONObject())
            }
        }

        /**
         * Without need_log, the report's success alone decides the result and removes the stored
         * entry. With need_log, the zip of the last three days of logs is uploaded to the
         * presigned url, and the stored entry is removed only after that upload succeeds, right
         * after the callback runs.
         */
        private fun handleLogResult(
            data: ReportData,
            function: ((Boolean) -> Unit)?,
            success: Boolean,
            obj: JSONObject
        ) {
            AppLog.Logger.info(TAG, "sendReportLogs: $success,$obj")
            if (!data.need_log) {//不需要日志
                if (success) appConfig.remove(data.event_id)
                function?.invoke(success)
                return
            }
            val presigned = obj.optJSONObject("presigned_upload") ?: JSONObject()
            val uploadUrl = presigned.optString("url")
            val presignedKey = presigned.optString("key")

            // optString gives an empty string when presigned_upload or its url is missing, so such
            // a response fails here and the stored entry is kept.
            if (!success || uploadUrl.isNullOrEmpty()) {
                AppLog.Logger.info(TAG, "sendReportLogs: sendReport with log failed~")
                function?.invoke(false)
                return
            }
            AppLog.Logger.info(TAG, "sendReportLogs: presignedKey=${presignedKey}")
            val file = File(LogFiles.zipLast3DayLogs())
            // The report has already been sent, so the key only reaches later users of this same
            // data object, such as the feedback in finishReport.
            data.url = presignedKey

            PresignedUploader.uploadFile(uploadUrl, file, object : PresignedUploader.UploadListener {
                override fun onFailure(e: IOException) {
                    AppLog.Logger.errorWithThrowable(
                        TAG,
                        "sendReportLogs uploadLogs onFailure: ",
                        e
                    )
                    function?.invoke(false)
                }

                override fun onSuccess() {
                    AppLog.Logger.info(TAG, "sendReportLogs uploadLogs onSuccess: ")
                    function?.invoke(true)
                    appConfig.remove(data.event_id)
                }
            })
        }

        /**
         * Forwards the report to GameManager.sendFeedback and then runs the callback, whatever the
         * outcome was.
         */
        private fun finishReport(
            data: ReportData,
            function: (() -> Unit)?,
            success: Boolean
        ) {
            GameManager.sendFeedback(data)
            function?.invoke()
        }
    }

    /**
     * Starts as a default ReportConfig and is replaced by applyConfig; hasVoucherHost reads it to
     * decide whether a fetch is needed.
     */
    private var config = ReportConfig()

    private fun checkConfigAndDispatch(
        data: ReportData,
        function: ((Boolean, JSONObject) -> Unit)?
    ) {
        ensureConfig { ready ->
            dispatchReport(this, data, function, ready)
        }
    }

    /**
     * Reports false when GameManager has no type name, fetches the project config only while no
     * voucher host is cached, and reports true at once when one is.
     */
    fun ensureConfig(function: ((Boolean) -> Unit)?) {
        if (GameManager.getTypeName().isEmpty()) {
            if (function != null) {
                function(false)
            }
        } else if (!hasVoucherHost()) {
            NetDataHelper.instance.projectConf { config ->
                applyConfig(function, this, config as ReportConfig?)
            }
        } else if (function != null) {
            function(true)
        }
    }

    // 仅在主进程中延迟调度 HmacLogWorker 处理错误报告
    fun dealErrorReports() {
        // Other processes only log a warning, so the worker is scheduled from one process.
        if (!AppInfo.isMainProcess(GameManager.getContext())) {
            AppLog.Logger.warn(TAG, "dealErrorReports: 非主进程不执行此方法～")
            return
        }
        // The work starts after 5 seconds; retries back off exponentially, starting from 10
        // seconds.
        val request = OneTimeWorkRequest.Builder(HmacLogWorker::class.java)
            .addTag("HmacLogWorker")
            .setInitialDelay(5, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
            .build()
        // WorkManager.getInstance throws IllegalStateException when WorkManager is not
        // initialized; that case is only logged.
        try {
            WorkManager.getInstance(GameManager.getContext())
                .enqueue(request)
        } catch (e: IllegalStateException) {
            AppLog.Logger.errorWithThrowable(TAG, "dealErrorReports: ", e)
        }
    }

    //主动反馈：需要日志与网络
    fun sendActiveFeedback(
        reportData: ReportData,
        function: (() -> Unit)?
    ) {
        // Active feedback always needs a log upload and the network, whatever the caller had set.
        reportData.need_log = true
        reportData.need_network = true
        reportData.event_type = "Shell_Active_Feedback"
        sendReportLogs(reportData) { success ->
            finishReport(reportData, function, success)
        }
    }

    /**
     * Suspends until sendReportLogs hands its boolean result to the callback, then resumes with
     * it.
     */
    suspend fun sendReportSuspend(data: ReportData) = suspendCancellableCoroutine<Boolean> { cont ->
        sendReportLogs(data) { result ->
            cont.resume(result)
        }
    }

    //上报反馈并按需上传日志
    //function: 可选外部回调
    fun sendReportLogs(
        reportData: ReportData,
        function: ((Boolean) -> Unit)? = null
    ) {
        // Runs on the IO scope, so the call returns at once. The report is stored before sending,
        // so it stays in the config until a later success removes it.
        ioScope.launch {
            appConfig.putString(
                reportData.event_id,
                reportData.toJson()
            )
            checkConfigAndDispatch(reportData) { success, obj ->
                handleLogResult(reportData, function, success, obj)
            }
        }
    }

    /**
     * True once the cached config holds a non-empty voucher host.
     */
    fun hasVoucherHost(): Boolean {
        return !this.config.voucher.host.isNullOrEmpty()
    }
}
