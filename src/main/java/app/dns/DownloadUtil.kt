/*
 * Downloads files with OkHttp into the download directory, resuming a partial file with a Range
 * header. Per-URL state lives in the config store under keys ending in _fileSize, _filePath and
 * _status. callMap holds the in-flight Call, so a second request for the same URL is refused.
 * downloadFile checks the saved file, builds the request and enqueues it on a client derived from
 * the shared one. The callback then writes the body through saveResponse and reports to the
 * ProgressListener before removing the call.
 */
package app.dns

import android.app.content.utils.ext.config
import android.app.content.utils.ext.extractFileName
import app.files.FileUriHelper
import app.game.GameManager
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DownloadUtil {
    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { DownloadUtil() }
        /**
         * Shared by every download for its timeouts and connection pool; each call adds its own
         * ProgressInterceptor.
         */
        private var okHttpClient: OkHttpClient? = null
    }

    /**
     * Keyed by URL; an entry exists from just before enqueue until the callback finishes, and it
     * blocks duplicate downloads.
     */
    private val callMap: MutableMap<String, Call> = Collections.synchronizedMap(HashMap())
    private val pauseMap: MutableMap<String, Boolean> = Collections.synchronizedMap(HashMap())

    private fun saveResponse(response: Response, url: String): String {
        val filename = extractFileName(url)
        val body = response.body
        val ins = body!!.byteStream()
        val file = File(FileUriHelper.getDownloadDir(GameManager.getContext(), null), filename)
        val randomAccessFile = RandomAccessFile(file, "rw")
        // Writing starts at the current file end, matching the Range offset used to resume. A
        // server that ignores the Range sends the whole file (not 206), which replaces the part.
        if (response.code != 206) randomAccessFile.setLength(0)
        // After a reset the length is 0, so a full response is written from offset 0; a 206
        // arriving with 400 bytes already on disk appends from offset 400.
        randomAccessFile.seek(file.length())
        // Saved before writing, so a later call can find the partial file and resume it.
        config.putString("${url}_filePath", file.absolutePath)

        val b = ByteArray(1024)
        var len: Int
        //沒暫停繼續下載
        try {
            while (ins.read(b).also { len = it } != -1) {
                if (pauseMap.get(url) != true) {
                    randomAccessFile.write(b, 0, len)
                }
            }
        } finally {
            randomAccessFile.close()
            ins.close()
        }
        return file.absolutePath
    }

    fun markCallDone(url: String) {
        AppLog.Logger.info("OkHttpUtil", "doneCall: $url")
        // The stored 200 is what dealDownloadError reports when a call fails with a message
        // containing CANCEL.
        config.putInt("${url}_status", 200)
        callMap.remove(url)
    }

    fun removeCall(url: String) {
        AppLog.Logger.info("OkHttpUtil", "removeCall: $url")
        callMap.remove(url)
    }

    private fun dealDownloadError(
        url: String,
        e: Exception,
        downloadResponseHandler: ProgressListener?
    ) {
        AppLog.Logger.errorWithThrowable("OkHttpUtil", "dealDownloadError: ", e)
        // Without a recorded status, the CANCEL branch reports -1, the same value as every other
        // error.
        if (e.message.toString().contains("CANCEL")) {
            downloadResponseHandler?.onError(
                config.getInt("${url}_status", -1)
            )
        } else {
            downloadResponseHandler?.onError(-1)
        }
    }

    fun downloadFile(url: String, downloadResponseHandler: ProgressListener?) {
        if (null == okHttpClient) {
            okHttpClient = OkHttpClient.Builder()
                .writeTimeout(30000, TimeUnit.MILLISECONDS)
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .build()
        }
        if (null != callMap.get(url)) {
            // 4000 signals that this URL already has a call in flight; no request is made.
            downloadResponseHandler?.onError(4000)
        } else {
            val requestBuilder = Request.Builder()
                .url(url)
            val fileSize = config.getLong("${url}_fileSize")
            val file = File(config.getString("${url}_filePath"))

            // 已有部分下载文件时，通过 Range 续传
            if (file.exists() && fileSize > 0) {
                AppLog.Logger.info(
                    "OkHttpUtil",
                    "downloadFile: ${file.absolutePath}=${file.length()},fileSize=$fileSize"

                )
                // A file already at or beyond the recorded size is reported as done without any
                // network call.
                if (file.length() >= fileSize) {
                    downloadResponseHandler?.onSuccess(file.absolutePath)
                    return
                }
                // For 400 bytes on disk and a recorded size of 1000, this sends bytes=400-1000.
                requestBuilder.addHeader("RANGE", "bytes=${file.length()}-${fileSize}")
            }
            val request = requestBuilder.build()

            // newBuilder shares the base client's connection pool and timeouts while adding a
            // ProgressInterceptor bound to this URL and listener.
            val call = okHttpClient?.newBuilder()
                ?.addInterceptor(ProgressInterceptor(url, downloadResponseHandler))?.build()?.newCall(request)
            // Registered before enqueue, so a fast callback finds it to remove.
            if (call != null) {
                callMap[url] = call
                pauseMap[url] = false
            }
            call?.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    AppLog.Logger.info(
                        "OkHttpUtil",
                        "onFailure: ${e.message}"
                    )
                    dealDownloadError(url, e, downloadResponseHandler)
                    removeCall(url)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val total = response.body?.contentLength() ?: 0L
                        AppLog.Logger.info(
                            "OkHttpUtil",
                            "onResponse: ${response.isSuccessful}=${response.code},total=$total"
                        )
                        // Only the first response's length is recorded, since a later ranged
                        // response reports just the remaining bytes.
                        if (config.getLong("${url}_fileSize") == 0L) {
                            config.putLong("${url}_fileSize", total)
                        }
                        if (response.isSuccessful) {
                            val savePath = saveResponse(response, url)
                            AppLog.Logger.info(
                                "OkHttpUtil",
                                "onResponse: onSucceed savePath=$savePath"
                            )
                            downloadResponseHandler?.onSuccess(savePath)
                        } else {
                            // A non-2xx response reports its HTTP code and leaves any partial file
                            // as it is.
                            downloadResponseHandler?.onError(response.code)
                        }
                    } catch (e: Exception) {
                        dealDownloadError(url, e, downloadResponseHandler)
                    }
                    // Runs after success, a reported error or a caught exception, releasing the
                    // connection before the URL is freed for a new download.
                    response.close()
                    removeCall(url)
                }
            })
        }
    }
}
