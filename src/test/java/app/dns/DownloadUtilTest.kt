/*
 * Drives DownloadUtil.instance against a local MockWebServer whose dispatcher picks each answer by
 * path and Range header. One test then runs the scenarios in order on shared server and download
 * state: a full download, a repeat of the same URL, a resume from a partial file registered in
 * config, a duplicate call during a slow download, a 404 and an empty body. Events collects the
 * listener callbacks in blocking queues, so the test thread can wait for them.
 */
package app.dns

import android.app.content.utils.ext.config
import app.files.FileUriHelper
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Device

@RunWith(RobolectricTestRunner::class)
class DownloadUtilTest {
    /**
     * Byte i is i % 251, so the pattern does not line up with 256-byte boundaries and a resume at
     * the wrong offset fails the comparison; byte 400, for example, is 149.
     */
    private val content = ByteArray(1000) { (it % 251).toByte() }
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val range = request.getHeader("RANGE")
                // Branch order matters: the missing and empty paths win over any Range header, and
                // a ranged request is answered before the slow path, so a ranged /slow.bin would
                // come back without the delay.
                return when {
                    request.path == "/missing.bin" -> MockResponse().setResponseCode(404)
                    request.path == "/empty.bin" -> MockResponse().setBody("")
                    range != null -> {
                        // Only the start of the range is read: "bytes=400-1000" gives from = 400
                        // and a 206 carrying the last 600 bytes, whatever end the client asked
                        // for.
                        val from = range.removePrefix("bytes=").substringBefore("-").toInt()
                        MockResponse().setResponseCode(206).setBody(Buffer().write(content, from, content.size - from))
                    }
                    request.path == "/slow.bin" -> MockResponse().setBody(Buffer().write(content)).setHeadersDelay(1, TimeUnit.SECONDS)
                    else -> MockResponse().setBody(Buffer().write(content))
                }
            }
        }
        start()
    }

    @After
    fun stop() = server.shutdown()

    /** what a download reported, in order */
    private class Events : ProgressListener {
        val queue = LinkedBlockingQueue<String>()
        val progress = LinkedBlockingQueue<Long>()
        // Intermediate progress is dropped; only a call marked done puts its percent in the queue.
        override fun onProgress(read: Long, total: Long, percent: Long, done: Boolean) { if (done) progress.put(percent) }
        override fun onSuccess(path: String) = queue.put("ok:$path")
        override fun onError(code: Int) = queue.put("error:$code")
        // Waits up to 10 seconds and gives null on timeout, which the callers' !! turns into a
        // test failure.
        fun next() = queue.poll(10, TimeUnit.SECONDS)
    }

    @Test
    fun downloadsResumeFinishAndReportTheirErrors() {
        Device.prepare()
        val full = Events()
        val url = server.url("/full.bin").toString()
        DownloadUtil.instance.downloadFile(url, full)
        val path = full.next()!!.removePrefix("ok:")
        assertTrue(File(path).readBytes().contentEquals(content))
        assertEquals(100L, full.progress.poll(10, TimeUnit.SECONDS))

        // a file already whole is answered without a request
        val requests = server.requestCount
        val again = Events()
        DownloadUtil.instance.downloadFile(url, again)
        assertEquals("ok:$path", again.next())
        // The request count stays the same only if the second call never reached the server.
        assertEquals(requests, server.requestCount)

        // a partial file resumes from its length
        val partUrl = server.url("/part.bin").toString()
        val part = File(FileUriHelper.getDownloadDir(Device.context, null), "part.bin").apply { writeBytes(content.copyOf(400)) }
        // The expected size of 1000 and the partial file's path are stored under keys built from
        // the URL, so the download finds the 400 bytes already written.
        config.putLong("${partUrl}_fileSize", 1000)
        config.putString("${partUrl}_filePath", part.absolutePath)
        val resumed = Events()
        DownloadUtil.instance.downloadFile(partUrl, resumed)
        assertEquals("ok:${part.absolutePath}", resumed.next())
        assertEquals(100L, resumed.progress.poll(10, TimeUnit.SECONDS))
        assertTrue(part.readBytes().contentEquals(content))
        // The expected header ends at 1000, the full size, not at the last index 999.
        assertEquals("bytes=400-1000", server.takeRequestWith("/part.bin").getHeader("RANGE"))

        // a URL still in flight answers 4000, an HTTP error its code
        val slowUrl = server.url("/slow.bin").toString()
        val slow = Events()
        DownloadUtil.instance.downloadFile(slowUrl, slow)
        // Both calls share one listener; the first waits a second for headers, so the duplicate's
        // 4000 arrives before the first call's success.
        DownloadUtil.instance.downloadFile(slowUrl, slow)
        assertEquals("error:4000", slow.next())
        assertTrue(slow.next()!!.startsWith("ok:"))
        assertEquals(100L, slow.progress.poll(10, TimeUnit.SECONDS))
        val missing = Events()
        DownloadUtil.instance.downloadFile(server.url("/missing.bin").toString(), missing)
        assertEquals("error:404", missing.next())
        // an empty file is a whole download
        val empty = Events()
        DownloadUtil.instance.downloadFile(server.url("/empty.bin").toString(), empty)
        assertTrue(empty.next()!!.startsWith("ok:"))
        // A zero-length body must still end with a done report of 100 percent.
        assertEquals(100L, empty.progress.poll(10, TimeUnit.SECONDS))
        // each later download reported to its own listener, none to the first
        assertTrue(full.progress.isEmpty())
    }

    /**
     * Drains recorded requests in arrival order until one has the path, discarding the others;
     * each wait lasts up to 5 seconds and a timeout fails through !!.
     */
    private fun MockWebServer.takeRequestWith(path: String): RecordedRequest {
        while (true) {
            val request = takeRequest(5, TimeUnit.SECONDS)!!
            if (request.path == path) return request
        }
    }
}
