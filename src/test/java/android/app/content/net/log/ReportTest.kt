/*
 * Drives report sending end to end against a BackendStandIn server under Robolectric.
 * ReportScenario starts the backend for each test instance, prepares the device before each test
 * and stops the backend after it. It also gives subclasses a blocking send and a view of the
 * pending report keys in config. ActiveFeedbackTest checks the feedback request and the log zip
 * uploaded with it. PendingReportTest makes a send fail, then fires network callbacks so the
 * worker tagged HmacLogWorker first retries and then resends the report, which clears the pending
 * key.
 */
package android.app.content.net.log

import AppLog.Logger
import android.app.content.data.ReportData
import android.app.content.utils.ext.config
import android.net.ConnectivityManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import standin.Device

@RunWith(RobolectricTestRunner::class)
abstract class ReportScenario {
    protected val backend = BackendStandIn().start()

    @Before
    fun prepare() = Device.prepare()

    @After
    fun stop() = backend.stop()

    /**
     * Reports waiting to be resent are kept in config under keys with this prefix, and
     * PendingReportTest shows that the key equals the report's event_id.
     */
    protected fun pendingKeys() = config.getAllKeys().filter { it.startsWith("Hmac_") }

    /**
     * Turns the callback into a return value: the result is queued, and the device is idled for up
     * to 30000 ms until it arrives. If it never arrives, poll() gives null and the !! fails the
     * test.
     */
    protected fun send(data: ReportData): Boolean {
        val result = LinkedBlockingQueue<Boolean>()
        ReportManager.instance.sendReportLogs(data) { result.put(it) }
        Device.idleUntil(30000) { result.isNotEmpty() }
        return result.poll()!!
    }
}

class ActiveFeedbackTest : ReportScenario() {
    @Test
    fun activeFeedbackSendsTheReportUploadsTheLogsAndLeavesNothingPending() {
        Logger.info("ActiveFeedbackTest", "a line that the uploaded logs hold")
        val done = LinkedBlockingQueue<Unit>()
        val data = ReportData("user-7", "player@example.com", "the game froze")
        ReportManager.instance.sendActiveFeedback(data) { done.put(Unit) }
        assertTrue(Device.idleUntil(60000) { done.isNotEmpty() })

        val report = backend.reports.single()
        assertEquals("Shell_Active_Feedback", report.query["type"])
        assertEquals("user-7", report.query["user_id"])
        assertEquals("AppLogs.zip", report.headers["x-presigned-file"])
        assertFalse(report.headers.containsKey("x-need-log-marker"))
        val text = report.body.getString("text")
        assertTrue(text.startsWith("the game froze") && text.contains("===== game.standin.test ====="))
        assertEquals("player@example.com", report.body.getJSONObject("metadata").getString("email"))

        // The backend stores the log zip under logs-1.zip, and the same name is written back into
        // data.url by the send.
        val zip = ZipInputStream(ByteArrayInputStream(backend.uploads.getValue("logs-1.zip")))
        val entry = zip.nextEntry!!
        assertTrue(entry.name.startsWith("log/log_"))
        Device.idleUntil { pendingKeys().isEmpty() }
        assertTrue(pendingKeys().isEmpty())
        assertEquals("logs-1.zip", data.url)
    }
}

class PendingReportTest : ReportScenario() {
    @Test
    fun aReportWithoutVoucherHostStaysPendingAndWorkManagerResendsItOnceTheNetworkIsBack() {
        backend.voucherHost = ""
        val data = ReportData("Shell_Test_Event", "first try")
        // With voucherHost cleared, the first send fails, its key stays pending and nothing
        // reaches the backend.
        assertFalse(send(data))
        assertEquals(listOf(data.event_id), pendingKeys())
        assertTrue(backend.reports.isEmpty())

        // the network comes back and schedules the worker, but is lost before it runs: it retries
        val cm = Device.context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        val workManager = WorkManager.getInstance(Device.context)
        val work = workManager.getWorkInfosByTag("HmacLogWorker").get().single()
        Device.setOnline(false)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        // Passes only once the worker has run a single time and been put back to ENQUEUED, which
        // is how a retry shows in WorkInfo.
        assertTrue(Device.idleUntil(30000) {
            workManager.getWorkInfoById(work.id).get()!!.let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED }
        })
        assertTrue(backend.reports.isEmpty())

        // back for good: WorkManager runs the worker, which resends the report
        backend.voucherHost = "https://voucher-api.mirror-one.example/"
        Device.setOnline(true)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        assertTrue(Device.idleUntil(60000) { backend.reports.isNotEmpty() && pendingKeys().isEmpty() })
        assertEquals("Shell_Test_Event", backend.reports.single().query["type"])
    }
}
