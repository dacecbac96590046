package android.app.content.net.log

import AppLog.Logger
import android.app.content.data.ReportData
import android.app.content.utils.ext.config
import android.net.ConnectivityManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import app.device.NetworkUtils
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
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

    protected fun pendingKeys() = config.getAllKeys().filter { it.startsWith("Hmac_") }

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

        val zip = ZipInputStream(ByteArrayInputStream(backend.uploads.getValue("logs-1.zip")))
        val entry = zip.nextEntry!!
        assertTrue(entry.name.startsWith("log/log_"))
        Device.idleUntil { pendingKeys().isEmpty() }
        assertTrue(pendingKeys().isEmpty())
        assertEquals("logs-1.zip", data.url)
    }
}

class PendingReportTest : ReportScenario() {
    private fun workerParameters(): WorkerParameters {
        val executor = Executors.newSingleThreadExecutor()
        return WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, listOf("HmacLogWorker"), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() },
            ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() }
        )
    }

    /** the worker waits on flows that use the main looper, so it runs on a thread of its own */
    private fun run(worker: HmacLogWorker): ListenableWorker.Result {
        val result = LinkedBlockingQueue<ListenableWorker.Result>()
        Thread { result.put(runBlocking { worker.doWork() }) }.start()
        Device.idleUntil(30000) { result.isNotEmpty() }
        return result.poll()!!
    }

    @Test
    fun aReportWithoutVoucherHostStaysPendingAndTheWorkerResendsIt() {
        backend.voucherHost = ""
        val data = ReportData("Shell_Test_Event", "first try")
        assertFalse(send(data))
        assertEquals(listOf(data.event_id), pendingKeys())
        assertTrue(backend.reports.isEmpty())

        // the network coming back schedules the worker
        val cm = Device.context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        val work = WorkManager.getInstance(Device.context).getWorkInfosByTag("HmacLogWorker").get()
        assertEquals(1, work.size)

        val worker = HmacLogWorker(Device.context, workerParameters())
        Device.setOnline(false)
        NetworkUtils.getNetworkState()
        assertEquals(ListenableWorker.Result.retry(), run(worker))
        assertTrue(backend.reports.isEmpty())

        Device.setOnline(true)
        NetworkUtils.getNetworkState()
        backend.voucherHost = "https://voucher-api.mirror-one.example/"
        assertEquals(ListenableWorker.Result.success(), run(worker))
        assertEquals("Shell_Test_Event", backend.reports.single().query["type"])
        assertTrue(pendingKeys().isEmpty())
    }
}
