/*
 * Uploads a local file with an HTTP PUT to a presigned URL using the shared OkHttp client, and
 * reports the outcome through an UploadListener. uploadFile checks that the file exists, picks a
 * content type through mimeTypeOf, builds the request and enqueues it asynchronously. A missing
 * file is reported at once on the caller's thread; otherwise the listener is called later from
 * OkHttp's callback, with success or an IOException.
 */
package android.app.content.net.log

import android.app.content.utils.ext.client
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

object PresignedUploader {

    interface UploadListener {
        fun onSuccess()
        fun onFailure(e: IOException)
    }

    /**
     * Matches the extension case-insensitively, so "Photo.JPG" gives "image/jpeg", and falls back
     * to Android's MimeTypeMap for other extensions; returns null when neither knows it, such as
     * for a file with no extension.
     */
    private fun mimeTypeOf(file: File): String? =
        when (file.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "txt" -> "text/plain"
            "zip" -> "application/zip"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        }

    fun uploadFile(
        presignedUrl: String,
        fileToUpload: File,
        callback: UploadListener
    ) {
        AppLog.Logger.info("S3PresignedUploader", "uploadFile: fileToUpload=${fileToUpload.absolutePath}")
        // A missing file fails before any network call is made.
        if (!fileToUpload.exists()) {
            callback.onFailure(IOException("File not found: ${fileToUpload.absolutePath}"))
            return
        }

        // An unknown extension is sent as generic binary data instead of having no content type.
        val contentType = mimeTypeOf(fileToUpload) ?: "application/octet-stream"
        val requestBody = fileToUpload.asRequestBody(contentType.toMediaTypeOrNull())

        val request = Request.Builder()
            .url(presignedUrl)
            .put(requestBody)
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                AppLog.Logger.errorWithThrowable("S3PresignedUploader", "Upload failed", e)
                callback.onFailure(e)
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // use closes the response on both branches; any 2xx code counts as success, and
                // any other code reads the body to build the error message.
                response.use {
                    if (response.isSuccessful) {
                        AppLog.Logger.info(
                            "S3PresignedUploader",
                            "Upload successful. Response code: ${response.code}"
                        )
                        callback.onSuccess()
                    } else {
                        val errorBody = response.body?.string() ?: "Unknown error"
                        AppLog.Logger.error(
                            "S3PresignedUploader",
                            "Upload failed. Response code: ${response.code}, Body: $errorBody"
                        )
                        callback.onFailure(
                            IOException("Upload failed with code ${response.code}: $errorBody")
                        )
                    }
                }
            }
        })
    }
}
