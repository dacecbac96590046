/*
 * Helpers that turn image sources (base64 text, URLs, generated QR codes) into Bitmaps, combine
 * and re-encode them, and write them to app storage, plus a recursive file delete. Many methods
 * catch their own exceptions and return null or false instead of throwing, so callers must check
 * the result. Bitmaps are passed by reference: overlayBitmap and compressToFile can recycle their
 * inputs, so a caller must not draw a Bitmap again after passing it in with the recycle flag set.
 * createQrCode chains into recompressBitmap, and saveBitmap chains into compressToFile.
 */
package app.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Environment
import android.util.Base64
import app.game.GameManager
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.QRCodeWriter

object BitmapUtils {
    fun decodeBase64Image(base64Url: String): Bitmap? {
        // Strips the PNG data-URL prefix so only the base64 payload is decoded; malformed base64
        // makes Base64.decode throw IllegalArgumentException out of this method, and bytes that
        // are not an image make decodeByteArray return null.
        val decodedBytes: ByteArray = Base64.decode(base64Url.replace("data:image/png;base64,", ""), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    fun saveBitmap(bitmap: Bitmap?): File? {
        if (bitmap == null) return null

        val context = GameManager.getContext()
        // The file goes in the app-specific Pictures folder on external storage and is named after
        // the current epoch milliseconds.
        val imageFile = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "${System.currentTimeMillis()}.jpg")

        // Passes recycleOnExit as true, so after a successful compress call the caller's bitmap is
        // recycled and cannot be drawn again.
        return if (compressToFile(bitmap, imageFile, Bitmap.CompressFormat.JPEG, true)) {
            imageFile
        } else {
            null
        }
    }

    fun overlayBitmap(
        bitmap: Bitmap?,
        overlay: Bitmap?,
        left: Float = 0f,
        top: Float = 0f,
        closeBitmaps: Boolean = true,
    ): Bitmap? {
        // A missing input yields null; with closeBitmaps the other, non-null bitmap is still
        // recycled so it is not left to the caller.
        if (bitmap == null) {
            if (closeBitmaps) {
                overlay?.recycle()
            }

            return null
        }

        if (overlay == null) {
            if (closeBitmaps) {
                bitmap.recycle()
            }

            return null
        }

        var result: Bitmap? = null
        try {
            // The result takes the base bitmap's size, so overlay pixels drawn past its edges are
            // clipped; e.g. a 100x100 base with a 50x50 overlay at left=80 keeps only a
            // 20-pixel-wide strip of the overlay.
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            canvas.drawBitmap(overlay, left, top, null)
            canvas.save()
            canvas.restore()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (closeBitmaps) {
                bitmap.recycle()
                overlay.recycle()
            }
        }

        return result
    }

    fun compressToFile(
        src: Bitmap,
        file: File,
        format: Bitmap.CompressFormat,
        recycleOnExit: Boolean,
    ): Boolean {
        var saved = false
        var buffer: BufferedOutputStream? = null
        try {
            // Buffers writes through Sentry's file-stream instrumentation; the FileOutputStream
            // creates the file or truncates an existing one.
            buffer = BufferedOutputStream(SentryFileOutputStream.Factory.create(FileOutputStream(file), file))
            // Quality 100 is passed for every format; PNG, being lossless, ignores the quality
            // value.
            saved = src.compress(format, 100, buffer)
            // Recycling only happens on this path, after compress has returned, so a thrown
            // IOException leaves the source bitmap alive.
            if (recycleOnExit && !src.isRecycled) {
                src.recycle()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Closing flushes the buffer into the file; an error here is only logged and saved
            // keeps the value compress returned.
            try {
                buffer?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return saved
    }

    @Throws(IOException::class)
    fun recompressBitmap(bitmap: Bitmap, quality: Int): Bitmap? {
        var compressedBmp: Bitmap? = null
        val stream = ByteArrayOutputStream()
        try {
            // Round-trips through JPEG at the given quality (0 to 100), so the returned copy
            // carries JPEG artifacts and no alpha, while the input bitmap itself is left as it
            // was.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            val byteArray = stream.toByteArray()
            compressedBmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            stream.flush()
            stream.close()
        }
        return compressedBmp
    }

    fun createQrCode(contents: String?, width: Int, height: Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // Null or empty contents skip encoding, so the method returns null.
            if (!contents.isNullOrEmpty()) {
                val hints: MutableMap<EncodeHintType, Any?> = LinkedHashMap()
                hints[EncodeHintType.CHARACTER_SET] = "utf-8"
                hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H

                // With level H the code survives heavier damage but holds less data; the writer
                // scales the module grid to the requested width and height.
                val matrix = QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints)
                val pixels = IntArray(width * height)
                // Row-major fill: pixel (x, y) lands at index y*width+x, e.g. with width 200 the
                // pixel (5, 2) goes to index 405.
                for (y in 0..<height) {
                    for (x in 0..<width) {
                        if (matrix[x, y]) {
                            pixels[y * width + x] = Color.BLACK
                        } else {
                            pixels[y * width + x] = Color.WHITE
                        }
                    }
                }

                // Creation of Bitmap
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
                // Re-encodes through JPEG at quality 50; a null from that step is returned
                // unchanged.
                bitmap = recompressBitmap(bitmap, 50)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            bitmap = null
        }
        return bitmap
    }

    fun downloadBitmap(url: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            // Reading contentLength makes HttpURLConnection open the connection itself, so the
            // later connect call adds nothing.
            val length: Int = connection.contentLength
            connection.connect()
            val input = connection.inputStream
            // Content length is -1 when the server does not send it
            val bis = if (length > 0) BufferedInputStream(input, length) else BufferedInputStream(input)
            val options = BitmapFactory.Options()
            options.inSampleSize = 1
            val rect = Rect(0, 0, 0, 0)

            // inSampleSize 1 decodes at full resolution; the Rect receives any padding the image
            // declares, and a response that is not an image yields null.
            bitmap = BitmapFactory.decodeStream(bis, rect, options)
            bis.close()
            connection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    @JvmStatic
    fun deleteRecursively(file: File?) {
        try {
            // Null or missing paths do nothing; every delete result is ignored, so the method
            // gives no signal when something remains.
            if (file == null || !file.exists()) {
                return
            }

            if (file.isDirectory) {
                // listFiles returns null when the directory cannot be listed; that and an empty
                // listing both fall through to a direct delete.
                val entries = file.listFiles()
                if (entries.isNullOrEmpty()) {
                    file.delete()
                    return
                }

                // Children go first because File.delete only removes empty directories;
                // subdirectories recurse, and the parent is deleted last.
                for (entry in entries) {
                    if (entry.isFile) {
                        entry.delete()
                    } else if (entry.isDirectory) {
                        deleteRecursively(entry)
                    }
                }

                file.delete()
            } else {
                file.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
