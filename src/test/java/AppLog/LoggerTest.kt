/*
 * Checks the file logger under Robolectric. Lines at INFO and above reach today's file after the
 * device header, and debug lines do not. LogFileHandler starts a new numbered file once a file
 * passes its size limit. The log zip keeps today and the two days before while dropping older
 * days. zipFiles skips missing files and refuses an empty list.
 */
package AppLog

import android.os.Looper
import android.os.Message
import app.device.LogFiles
import app.device.ZipUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Device

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @Before
    fun prepare() = Device.prepare()

    private fun todayLog() = File(Logger.getLogFolder(), "log_${Logger.formatNow("yyyyMMdd")}_0.log")

    @Test
    fun linesAtOrAboveTheLevelGoToTodaysFileAfterTheDeviceHeader() {
        Logger.debug("LoggerTest", "below the level")
        Logger.info("LoggerTest", "at the level")
        Logger.error("LoggerTest", "above the level")
        // The write does not happen within the log call, so the test waits up to 5000 ms for the
        // last line before reading the file.
        assertTrue(Device.idleUntil(5000) { todayLog().exists() && todayLog().readText().contains("above the level") })
        val text = todayLog().readText()
        assertTrue(text.startsWith(Logger.getDeviceInfo()) && text.contains("VERSION.RELEASE:["))
        assertTrue(text.contains("INFO/LoggerTest: at the level"))
        assertFalse(text.contains("below the level"))
    }

    @Test
    fun aFileRollsOverOnceItReachesTheSizeLimit() {
        val folder = File(Device.context.cacheDir, "roll").absolutePath
        // a new file takes the header and two lines before it reaches the limit
        val handler = LogFileHandler(Looper.getMainLooper(), folder, Logger.getDeviceInfo().length + 250)
        repeat(3) { handler.handleMessage(Message.obtain(handler, 0, "x".repeat(200) + "\n")) }
        val files = File(folder).listFiles()!!.sortedBy { it.name }
        // Each line is 201 characters, so the first file reaches header plus 402, past the
        // header-plus-250 limit. The third line therefore opens _1, which again starts with the
        // header.
        assertEquals(2, files.size)
        assertTrue(files[0].name.endsWith("_0.log") && files[1].name.endsWith("_1.log"))
        assertEquals(2, files[0].readLines().count { it.startsWith("xxx") })
        File(folder).listFiles()!!.forEach { assertTrue(it.readText().startsWith(Logger.getDeviceInfo())) }
    }

    @Test
    fun theZipHoldsOnlyTheLastThreeDaysOfLogs() {
        val folder = File(Logger.getLogFolder()).apply { mkdirs() }
        val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        // Three days back falls outside the zip's window and two days back inside it.
        val old = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -3) }
        val twoDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -2) }
        File(folder, "log_${day.format(old.time)}_0.log").writeText("old")
        File(folder, "log_${day.format(twoDaysAgo.time)}_0.log").writeText("recent")
        // The _9 suffix shows that a file of today is taken whatever its roll index.
        val today = File(folder, "log_${Logger.formatNow("yyyyMMdd")}_9.log").apply { writeText("today") }

        val zip = ZipFile(LogFiles.zipLast3DayLogs())
        val names = zip.entries().asSequence().map { it.name }.toSet()
        // Entries are stored under a log/ folder inside the zip.
        assertTrue(names.containsAll(listOf("log/log_${day.format(twoDaysAgo.time)}_0.log", "log/" + today.name)))
        assertFalse(names.contains("log/log_${day.format(old.time)}_0.log"))
        // Asking for zero days gives no date strings at all.
        assertEquals(emptyList<String>(), LogFiles.getDateStrings(0))
    }

    @Test
    fun zippingSkipsMissingFilesAndRefusesAnEmptyList() {
        val dir = Device.context.cacheDir
        val file = File(dir, "a.txt").apply { writeText("a") }
        val out = File(dir, "out.zip")
        assertFalse(ZipUtils.zipFiles(emptyList(), out, null))
        // The missing file is skipped, so the call still succeeds and the zip holds one entry,
        // named without its folder.
        assertTrue(ZipUtils.zipFiles(listOf(file, File(dir, "missing.txt")), out, null))
        assertEquals(listOf("a.txt"), ZipFile(out).entries().asSequence().map { it.name }.toList())
    }
}
