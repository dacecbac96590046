/*
 * Runs each network call to VoucherDomainRepository through one flow pipeline that is launched in
 * ioScope and reports the result to a caller-supplied callback: project config, log reports, and
 * the dispatcher that picks a game URL. For project config and the dispatcher, a failed call is
 * retried only while repository.switchDomain() returns true. Every call resets the repository
 * retry count once it finishes, whether it succeeded or failed. The dispatcher saves the skin, the
 * domain list and the chosen game URL into appConfig. Login state is kept in a volatile flag plus
 * one pending callback, and the dispatcher's result resolves that callback.
 */
package app.netdata

import AppLog.Logger
import android.app.content.data.ReportConfig
import android.app.content.data.ReportData
import android.app.content.net.log.ReportManager
import android.app.content.utils.ext.appendQueryParams
import android.app.content.utils.ext.config as appConfig
import android.app.content.utils.ext.ioScope
import android.app.content.utils.ext.isHttpUrl
import android.app.content.utils.ext.parseJsonObject
import android.app.content.utils.ext.toJsonObject
import android.app.content.utils.ext.toStringArray
import android.app.content.utils.ext.toStringMap
import app.device.AppInfo
import app.device.DeviceUtils
import app.device.IntSdkInfo
import app.device.NetworkUtils
import app.game.GameManager
import voucher.VoucherDomainRepository
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.*

class NetDataHelper {

    // Logs the debug flag once per NetDataHelper instance, which in practice means when the lazy
    // singleton is first read.
    init {
        Logger.info(TAG, "voucherDebug: ${GameManager.isDebugFlag()}")
    }

    //region repository

    private val repository by lazy { VoucherDomainRepository.instance }

    //endregion

    //region Internal

    private fun collectFlow(
        block: suspend () -> Any?,
        onStartAction: (suspend () -> Unit)? = null,
        onEachAction: (suspend (Any?) -> Unit)? = null,
        onCompletionAction: (suspend () -> Unit)? = null,
        onErrorAction: (suspend (Throwable) -> Unit)? = null,
        maxRetries: Long = Long.MAX_VALUE,
        retryPredicate: suspend (Throwable) -> Boolean = { false },
    ) {
        // The first flowOn moves only block() to IO. The second flowOn puts retry and onStart on
        // Main. onEach, onCompletion and catch sit downstream of both, so they run in ioScope's
        // context. Because catch comes last, it also receives exceptions thrown by the onEach and
        // onCompletion actions.
        flow { emit(block()) }
            .flowOn(Dispatchers.IO)
            .retry(retries = maxRetries, predicate = retryPredicate)
            .onStart { onStartAction?.invoke() }
            .flowOn(Dispatchers.Main)
            .onEach { onEachAction?.invoke(it) }
            .onCompletion { onCompletionAction?.invoke() }
            .catch { onErrorAction?.invoke(it) }
            .launchIn(ioScope)
    }

    // The message sent is the error text, a newline, the network state, then the default
    // diagnostic report, joined with no further separators.
    private suspend fun reportVoucherFailure(errorMessage: String) {
        val networkInfo = NetworkUtils.getNetworkState()
        val result = NetworkDiagnostic.instance.buildDefaultReport()
        val fullErrorMessage = errorMessage + "\n" + networkInfo + result
        ReportManager.instance.sendReportLogs(ReportData("Shell_Voucher_Failed", fullErrorMessage))
    }

    //endregion

    //region Project Config

    fun projectConf(callback: ((Any?) -> Unit)?) {
        // The result goes to the callback as is. Any error that survives the domain-switching
        // retries reaches the callback as null.
        collectFlow(
            block = repository::fetchProjectConf,
            onEachAction = {
                Logger.info(TAG, "projectConf each: ${it.toJsonObject()}")
                callback?.invoke(it)
            },
            onCompletionAction = {
                Logger.info(TAG, "projectConf: completion")
                repository.resetRetryCount()
            },
            onErrorAction = {
                Logger.errorWithThrowable(TAG, "projectConf catch: ", it)
                callback?.invoke(null)
            },
            retryPredicate = {
                Logger.errorWithThrowable(TAG, "projectConf: ", it)
                return@collectFlow repository.switchDomain()
            }
        )
    }

    //endregion

    //region Report

    fun reportLog(reportConfig: ReportConfig, reportData: ReportData, callback: ((Any?) -> Unit)?) {
        // No retryPredicate is given, so the default returns false and a failed report is never
        // retried.
        collectFlow(
            block = {
                val updatedHost = reportConfig.voucher.host
                if (updatedHost.isNullOrEmpty()) {
                    throw Exception("Config.voucher.host is Empty~")
                }
                val useHost =
                    if (!updatedHost.endsWith("/")) "$updatedHost/" else updatedHost
                val url = "${useHost}report"
                //append network diagnostic info if needed
                if (reportData.need_network) {
                    // The diagnostic runs only when the caller sets need_network, and only for the
                    // configured targets.
                    val report =
                        NetworkDiagnostic.instance.buildReport(reportConfig.network_diagnostic.targets)
                    if (report.isNotEmpty()) {
                        // This changes the caller's ReportData itself, so passing the same object
                        // again appends a second report.
                        reportData.message += report
                    }
                }
                //query
                val query = mutableMapOf(
                    "type" to reportData.event_type,
                    "project" to GameManager.getTypeName(),
                    "brd" to GameManager.getBrand(),
                    "user_id" to reportData.user_id.ifEmpty { IntSdkInfo.getTdAccountId() },
                    "aid" to DeviceUtils.getShellDeviceId(),
                    "gfsid" to DeviceUtils.gsfId,
                    "pkg" to AppInfo.getPackageName()
                )
                //metadata
                val metaData = toStringMap() as MutableMap<String, String>
                metaData["network"] = NetworkUtils.getNetworkState()
                metaData["user_id"] =
                    reportData.user_id.ifEmpty { IntSdkInfo.getTdAccountId() }
                metaData["email"] = reportData.email
                reportData.extra.keys().forEach {
                    // Extra keys are written last, so an extra named network, user_id or email
                    // replaces the value set above.
                    metaData[it] = reportData.extra.optString(it)
                }

                return@collectFlow repository.report(
                    baseUrl = url,
                    query = query,
                    body = LinkedHashMap<String, Any?>().apply {
                        // A LinkedHashMap filled from mapOf keeps the body keys in the order tags,
                        // metadata, time_anchor, text.
                        putAll(
                            mapOf(
                                "tags" to listOf(GameManager.getBrand()),
                                "metadata" to metaData,
                                "time_anchor" to reportData.event_time,
                                "text" to reportData.message
                            )
                        )
                    },
                    needLog = reportData.need_log
                )
            },
            onEachAction = {
                val jsonObject = it.toJsonObject()
                Logger.info(TAG, "reportLog each: ${it.toJsonObject()}")
                callback?.invoke(jsonObject)
            },
            onCompletionAction = {
                Logger.info(TAG, "reportLog: completion")
                repository.resetRetryCount()
            },
            onErrorAction = {
                Logger.errorWithThrowable(TAG, "reportLog catch: ", it)
                callback?.invoke(null)
            },
        )
    }

    //endregion

    //region Utils

    suspend fun isUrlAvailable(rawUrl: String): Boolean {
        // The probe runs on IO, so callers on any dispatcher can await it.
        return withContext(Dispatchers.IO) {
            // A string that fails isHttpUrl returns false without opening a connection.
            if (!isHttpUrl(rawUrl)) return@withContext false
            try {
                val startTs = System.currentTimeMillis()
                val url = URL(rawUrl)
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // Each timeout is 1.5 s, so one unreachable URL can cost roughly 1.5 s to
                    // connect plus 1.5 s to read.
                    connectTimeout = 1500
                    readTimeout = 1500
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
                    // The Range header asks for only the first byte, and a 206 Partial Content
                    // reply still counts as available.
                    setRequestProperty("Range", "bytes=0-0")
                    doInput = false
                }
                connection.connect()
                val code = connection.responseCode
                connection.disconnect()
                // Any 2xx or 3xx counts as available. For example, 206 and 302 give true, while
                // 404 and 500 give false.
                val available = code in 200..399
                Logger.info(
                    TAG,
                    "isUrlAvailable: $rawUrl=$code,available=$available,cost=${System.currentTimeMillis() - startTs}"
                )
                return@withContext available
            } catch (e: IOException) {
                // Only IOException is caught here, and MalformedURLException is one of its
                // subclasses. Any other exception goes to the caller.
                e.printStackTrace()
                Logger.errorWithThrowable(TAG, "isUrlAvailable: $rawUrl", e)
                return@withContext false
            }
        }
    }

    /* set once a cached game URL answered or the dispatcher found one */
    @Volatile
    private var loggedIn = false

    // Holds the pending login result handler until the dispatcher answers. The handler is cleared
    // under synchronized(this) when it is taken.
    private var loginCallback: ((Boolean) -> Unit)? = null

    /**
     * True when already logged in, or when the cached game URL answers.
     */
    suspend fun isVoucherValid(url: String): Boolean {
        // When loggedIn is set, the url is not probed.
        return loggedIn || isUrlAvailable(url)
    }

    fun markLoggedIn() {
        // The flag is volatile, so a value set on one thread is seen by isVoucherValid on any
        // other.
        loggedIn = true
    }

    /**
     * Keeps the callback and runs the dispatcher; its result reaches the callback once.
     */
    fun setLoginCallback(callback: (Boolean) -> Unit) {
        loginCallback = callback
        // result == true turns null or a non-Boolean result into false. If a second callback is
        // set before the first dispatcher answers, the first answer goes to the newer callback,
        // and a later answer finds null.
        gotoDispatcher { result ->
            val cb = synchronized(this) { loginCallback.also { loginCallback = null } }
            cb?.invoke(result == true)
        }
    }

    //endregion

    //region NetWork

    fun gotoDispatcher(callback: ((Any?) -> Unit)? = null) {
        // With an empty project type name, nothing is fetched and the callback gets false right
        // away.
        if (GameManager.getTypeName().isEmpty()) {
            callback?.invoke(false)
            return
        }
        // A non-String result makes the cast in onEach throw, which reaches catch: a failure
        // report is sent and the callback gets false. repository.resetRetryCount() runs before that
        // error handling.
        collectFlow(
            block = repository::fetchVoucherConfig,
            onEachAction = {
                val json = (it as String).parseJsonObject()
                Logger.info(TAG, "gotoDispatcher: json=$json")
                val domains: Array<String> = json.optJSONArray("domains").toStringArray() as Array<String>
                val skin = json.optString("skin")
                appConfig.putString("SP_GAME_SKIN", skin)
                val domainStr = domains.joinToString(",")
                appConfig.putString("SP_GAME_DOMAINS", domainStr)
                val firstAvailable = domains.firstOrNull { isUrlAvailable(it) }
                if (firstAvailable != null && isHttpUrl(firstAvailable)) {
                    // Domains are probed one at a time in listed order. With ["a","b"] where only
                    // b answers, b is chosen only after a's probe fails or times out. The skin is
                    // then added to it as a query parameter.
                    val gameUrl = appendQueryParams(firstAvailable, "skin" to skin)
                    Logger.info(TAG, "gotoDispatcher: gameUrl=$gameUrl")
                    appConfig.putString("SP_GAME_URL", gameUrl)
                    callback?.invoke(true)
                } else {
                    // This branch covers an empty domain list as well. The skin and domains have
                    // already been saved by this point, but SP_GAME_URL is left unchanged.
                    callback?.invoke(false)
                }
            },
            onCompletionAction = {
                Logger.info(TAG, "gotoDispatcher: completion")
                repository.resetRetryCount()
            },
            onErrorAction = {
                Logger.errorWithThrowable(TAG, "gotoDispatcher: ", it)
                reportVoucherFailure(it.message ?: "")
                callback?.invoke(false)
            },
            retryPredicate = {
                Logger.errorWithThrowable(TAG, "gotoDispatcher: ", it)
                return@collectFlow repository.switchDomain()
            }
        )
    }

    //endregion

    companion object {

        private const val TAG = "NetDataHelper"

        /**
         * The SYNCHRONIZED lazy mode builds the shared instance exactly once, even when several
         * threads read it at the same time.
         */
        val instance: NetDataHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            NetDataHelper()
        }
    }
}
