/*
 * Exercises BitmapUtils with real pixel data, which Robolectric's NATIVE graphics mode provides.
 * The QR test decodes the generated image with ZXing to prove a round trip. The overlay test reads
 * pixels back and checks that the inputs were recycled. The remaining tests cover saving to a jpg
 * file, decoding from Base64 and over HTTP through a MockWebServer, and deleting a directory tree.
 */
package app.device

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.Device

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapUtilsTest {
    @Before
    fun prepare() = Device.prepare()

    /**
     * Makes an ARGB_8888 bitmap filled with one colour, so any pixel read back shows which bitmap
     * it came from.
     */
    private fun solid(width: Int, height: Int, color: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun pngBytes(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test
    fun aQrCodeReadsBackToItsText() {
        val qr = BitmapUtils.createQrCode("https://game.standin.test/invite?c=9", 240, 240)!!
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val source = RGBLuminanceSource(qr.width, qr.height, pixels)
        assertEquals("https://game.standin.test/invite?c=9", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        assertNull(BitmapUtils.createQrCode("", 100, 100))
    }

    @Test
    fun overlaysAreDrawnAtTheirPlaceAndInputsRecycled() {
        val base = solid(10, 10, Color.RED)
        val overlay = solid(4, 4, Color.BLUE)
        // The overlay is drawn with its top-left corner at x 2, y 3, so pixel (2, 3) is blue while
        // (0, 0) stays red.
        val result = BitmapUtils.overlayBitmap(base, overlay, 2f, 3f)!!
        assertEquals(Color.BLUE, result.getPixel(2, 3))
        assertEquals(Color.RED, result.getPixel(0, 0))
        assertTrue(base.isRecycled && overlay.isRecycled)
        val alone = solid(2, 2, Color.RED)
        // With no overlay the result is null, yet the base is still recycled.
        assertNull(BitmapUtils.overlayBitmap(alone, null))
        assertTrue(alone.isRecycled)
    }

    @Test
    fun bitmapsSaveCompressDecodeAndDownload() {
        val saved = BitmapUtils.saveBitmap(solid(8, 8, Color.GREEN))!!
        assertTrue(saved.exists() && saved.name.endsWith(".jpg") && saved.length() > 0)
        assertNull(BitmapUtils.saveBitmap(null))

        val png = pngBytes(solid(3, 2, Color.GREEN))
        // The data URI prefix is accepted, and the 3 by 2 PNG decodes to width 3.
        val decoded = BitmapUtils.decodeBase64Image("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))!!
        assertEquals(3, decoded.width)
        // This second input gives null instead of throwing.
        assertNull(BitmapUtils.decodeBase64Image("bm90IGFuIGltYWdl"))

        val server = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(png))); start() }
        // The server returns the same 3 by 2 PNG, so a height of 2 shows that the body was
        // decoded.
        assertEquals(2, BitmapUtils.downloadBitmap(server.url("/a.png").toString())!!.height)
        server.shutdown()
        assertNull(BitmapUtils.downloadBitmap("not a url"))
    }

    @Test
    fun deleteRecursivelyRemovesATree() {
        val root = File(Device.context.cacheDir, "tree")
        File(root, "a/b").mkdirs()
        File(root, "a/b/c.txt").writeText("c")
        File(root, "d.txt").writeText("d")
        BitmapUtils.deleteRecursively(root)
        assertFalse(root.exists())
        // A null root must be a no-op that does not throw.
        BitmapUtils.deleteRecursively(null)
    }
}
