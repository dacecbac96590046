/*
 * Rewrites each outgoing request before sending it. It gzips any body, turns the X-Need-Log-Marker
 * header into an x-presigned-file header and sorts the query parameters. It then signs the method,
 * path, sorted query and a millisecond timestamp with HMAC-SHA256. The signature and timestamp go
 * out as X-signature and X-timestamp, so the server can rebuild the same string from the request
 * it receives.
 */
package app.dns

import android.util.Base64
import app.game.GameManager
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

class SignInterceptor : Interceptor {
    private val logTag = "NetDataSignInterceptor"
    private val logMarkerHeader = "X-Need-Log-Marker"

    /**
     * Returns the MAC as Base64 with NO_WRAP, so the header value has no line breaks.
     */
    fun hmacSha256(secretKey: String, data: String): String {
        val sk = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(sk)
        val result = mac.doFinal(data.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val method = originalRequest.method
        // The encoded path is taken before any rewriting; later steps change only the query and
        // headers, so it still matches the URL that is sent.
        val path = originalRequest.url.encodedPath
        var request: Request

        // Gzip 压缩请求体
        val originalRequestBody = originalRequest.body
        if (originalRequestBody != null) {
            val gzippedRequestBody = GzipRequestBody(originalRequestBody)
            request = originalRequest.newBuilder()
                .method(method, gzippedRequestBody)
                .header("Content-Encoding", "gzip") // 添加 gzip 头
                .build()
        } else {
            request = originalRequest
        }

        // 检查是否需要上传，X-Need-Log-Marker为true时
        val logMarker = request.header(logMarkerHeader)
        if (!logMarker.isNullOrEmpty()) {
            val newRequestBuilder = request.newBuilder().apply {
                // 在构建请求之前删除该请求头
                removeHeader(logMarkerHeader)
                // Any other non-empty value just drops the marker header without adding the
                // presigned one.
                if (logMarker.equals("true", ignoreCase = true)) {
                    addHeader("x-presigned-file", "AppLogs.zip")
                }
            }
            request = newRequestBuilder.build()
        }

        // 时间戳（毫秒）
        val timestamp = System.currentTimeMillis()
        //签名密钥
        val secretKey = if (GameManager.isDebugFlag()) {
            "<debug-signing-key>"
        } else {
            "<release-signing-key>"
        }

        val originalUrl = request.url
        AppLog.Logger.info(logTag, "intercept: originalUrl=$originalUrl")
        // Repeated names keep every value; sorting by name and then value turns ?b=2&a=1&a=0 into
        // ?a=0&a=1&b=2, whatever order the caller used.
        val sortedParams = originalUrl.queryParameterNames
            .flatMap { name ->
                originalUrl.queryParameterValues(name).map { value ->
                    name to value
                }
            }
            .sortedWith(compareBy({ it.first }, { it.second }))
        val newUrlBuilder = originalUrl.newBuilder()
            .query(null)
            .apply {
                sortedParams.forEach { (name, value) ->
                    addQueryParameter(name, value)
                }
            }
        val newUrl = newUrlBuilder.build()
        AppLog.Logger.info(logTag, "intercept: sorted newUrl=$newUrl")

        // HttpUrl.query is the decoded form, so the signed text uses decoded parameters while the
        // path stays encoded.
        val queryStringSorted = newUrl.query ?: ""
        // For GET /cfg?b=2&a=1 at timestamp T, this yields GET, a newline, /cfg?a=1&b=2, a
        // newline, then T.
        val signingString = buildString {
            append(method.uppercase())
            append("\n")
            append(path)
            if (queryStringSorted.isNotEmpty()) {
                append("?")
                append(queryStringSorted)
            }
            append("\n")
            append(timestamp)
        }
        AppLog.Logger.info(logTag, "intercept: signingString=$signingString")
        val signature = hmacSha256(secretKey, signingString)
        val signedRequest = request.newBuilder()
            .url(newUrl) // 设置排序后的新URL
            .header("X-timestamp", timestamp.toString())
            .header("X-signature", signature)
            .header("Content-Type", "application/json")
            .build()
        return chain.proceed(signedRequest)
    }

    // Gzip 请求体内部类
    class GzipRequestBody(private val body: RequestBody) : RequestBody() {
        override fun contentType(): MediaType? {
            return body.contentType()
        }

        override fun contentLength(): Long {
            return -1L // 返回未知长度，因为 gzip 压缩的大小在请求发送前是未知的
        }

        override fun writeTo(sink: BufferedSink) {
            val gzipSink = GzipSink(sink).buffer()
            body.writeTo(gzipSink)
            // Closing the gzip sink finishes the deflate stream and writes the gzip trailer;
            // without it the body would be cut short.
            gzipSink.close()
        }
    }
}
