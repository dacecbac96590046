/*
 * Wraps each response body so that reading it reports download progress for one URL, and counts a
 * part already saved on disk when config holds a stored state for that URL. intercept runs the
 * call and swaps in ProgressResponseBody, whose source() wraps the real stream in ProgressSource.
 * Each read there updates the totals and tells the listener when the percent changes or the stream
 * ends. At the end it calls DownloadUtil.instance.markCallDone(url).
 */
package app.dns

import android.app.content.utils.ext.config
import java.io.File
import AppLog.Logger
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressInterceptor : Interceptor {
    private val url: String
    private val listener: ProgressListener?

    constructor(url: String, listener: ProgressListener?) {
        this.url = url
        this.listener = listener
    }

    /**
     * Only the body is replaced, so the status code and headers pass through as received.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())
        return originalResponse.newBuilder().body(
            ProgressResponseBody(
                url,
                originalResponse.body,
                listener
            )
        ).build()
    }

    class ProgressResponseBody(
        private val url: String,
        private val body: ResponseBody?,
        private val listener: ProgressListener?
    ) :
        ResponseBody() {
        private inner class ProgressSource(source: Source) :
            ForwardingSource(source) {
            /**
             * Counts only bytes from this response. The part saved earlier is kept apart in
             * localFileLength.
             */
            private var totalRead: Long = 0
            private var totalBytes: Long = 0
            private var lastPercent = 0L
            private var localFileLength: Long = 0
            /**
             * Zero means no state is loaded yet, so the config lookup repeats on each read until
             * it returns a non-zero value.
             */
            private var status = 0
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                totalRead += if (bytesRead == -1L) 0 else bytesRead
                if (status == 0) {
                    status = config.getInt(url + "_status", 0)
                }
                // a stored download state: take the saved total size and the part already on disk
                if (status == 1000 || status == 2000) {
                    totalBytes = config.getLong(url + "_fileSize")
                    if (localFileLength == 0L) {
                        localFileLength =
                            File(config.getString(url + "_filePath")).length()
                    }
                }
                if (totalBytes == 0L) {
                    totalBytes = contentLength()
                }
                val isEnd = bytesRead == -1L
                // Percent counts bytes already on disk plus bytes read now. With 300 saved, 200
                // read and a total of 1000, it is 50. An empty or unknown length gives 0 until the
                // end, then 100.
                val newProgress = if (totalBytes > 0) (totalRead + localFileLength) * 100 / totalBytes else if (isEnd) 100L else 0L
                // Skipping unchanged percents limits listener calls to one per whole-percent step,
                // plus the final one.
                if (newProgress != lastPercent || isEnd) {
                    lastPercent = newProgress
                    Logger.debug("OkHttpUtil", "read: newProgress=$newProgress,done=$isEnd")
                    if (listener != null) {
                        listener.onProgress(totalRead, totalBytes, lastPercent, isEnd)
                    }
                }
                if (isEnd) {
                    DownloadUtil.instance.markCallDone(url)
                }
                return bytesRead
            }
        }

        override fun contentLength(): Long {
            // A null body reports 0. An unknown length from OkHttp is -1, which leaves the percent
            // at 0 until the end.
            return body?.contentLength() ?: 0
        }

        override fun contentType(): MediaType? {
            return body?.contentType()
        }

        override fun source(): BufferedSource {
            // Requires a non-null body. Each call builds a new ProgressSource whose counters start
            // at zero.
            return this.body!!.source().wrapSource().buffer()
        }

        private fun Source.wrapSource(): Source {
            return ProgressSource(this)
        }
    }
}
