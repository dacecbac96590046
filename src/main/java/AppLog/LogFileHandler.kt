/*
 * Appends log lines to dated, size-capped files on the thread of the looper it is built with. Each
 * message carries one finished line as a String in obj. handleMessage picks the target file,
 * writes the device-info header first if the file is new, then appends the line and closes the
 * writer. Files are named base_N.log. The highest existing number is reused while it is under
 * maxFileSize; otherwise the next number is used.
 */
package AppLog

import android.os.Handler
import android.os.Looper
import android.os.Message
import io.sentry.instrumentation.file.SentryFileWriter
import java.io.File
import java.io.IOException

class LogFileHandler(
    looper: Looper,
    private val folder: String,
    private val maxFileSize: Int
) : Handler(looper) {
    /**
     * This is a getter, so the date is read on every access and a new day's messages go to a new
     * base name without any stored state.
     */
    private val fileBaseName: String get() = "log_${Logger.formatNow("yyyyMMdd")}"

    private fun writeLine(
        sfw: SentryFileWriter,
        line: String
    ) {
        sfw.append(line)
    }

    private fun pickLogFile(
        dir: String,
        baseName: String
    ): File {
        // mkdirs failure is not checked here; a missing folder only shows up later as an
        // IOException that handleMessage swallows.
        val folder = File(dir)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        var num: Int = 0
        var oldFile: File? = null
        var newFile: File = File(
            folder,
            String.format("%s_%s.log", baseName, num)
        )

        // Probes base_0, base_1 and so on until a name is missing, leaving oldFile as the highest
        // existing file.
        while (newFile.exists()) {
            oldFile = newFile
            num++
            newFile = File(folder, String.format("%s_%s.log", baseName, num))
        }

        // Example with maxFileSize 512000: if base_0 and base_1 exist and base_1 is 600000 bytes,
        // base_2 is returned. Size is checked before the write, so a file can go past the cap by
        // one line.
        if (null != oldFile && oldFile.length() < maxFileSize) {
            return oldFile
        } else {
            return newFile
        }
    }


    override fun handleMessage(msg: Message) {
        val log: String = msg.obj as String

        val file: File = pickLogFile(this.folder, this.fileBaseName)
        // Read before the writer is opened, because opening in append mode creates the file.
        val exists: Boolean = file.exists()

        var sw: SentryFileWriter? = null
        try {
            val sfw = SentryFileWriter(file, true)
            sw = sfw
            if (!exists) {
                // 新文件，先写入设备信息
                writeLine(sfw, Logger.getDeviceInfo())
            }
            writeLine(sfw, log)

            sfw.flush()
            sfw.close()
            // Clearing sw makes the cleanup block below a no-op after a normal close; if an
            // IOException came earlier, sw is still set and that block closes the writer.
            sw = null
        } catch (e: IOException) {
            // oh well, nothing we can do
        }
        try {
            sw?.flush()
            sw?.close()
        } catch (e: IOException) {
            // Not much we can do about it! Just ignore!
        }

    }
}
