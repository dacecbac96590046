/*
 * Gathers log files whose names contain one of the last three calendar dates and zips them into a
 * fixed archive in the app's external directory. getDateStrings produces the date tokens,
 * containsRecentDate matches a filename against them, and zipLast3DayLogs drives both and returns
 * the archive path, or an empty string on any failure.
 */
package app.device

import app.files.FileUriHelper
import app.game.GameManager
import AppLog.Logger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object LogFiles {

    fun getDateStrings(dayCount: Int, sdf: String = "yyyyMMdd"): List<String> {
        if (dayCount < 1) return emptyList()

        val dateList = ArrayList<String>()
        val dateFormat = SimpleDateFormat(sdf, Locale.getDefault())

        // Index 0 is today, then one day further back per step, so dayCount 3 yields today,
        // yesterday and the day before as yyyyMMdd; DAY_OF_YEAR arithmetic rolls across month and
        // year ends.
        for (i in 0 until dayCount) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -i)
            dateList.add(dateFormat.format(calendar.time))
        }

        return dateList
    }

    fun containsRecentDate(filename: String, dayCount: Int): Boolean {
        if (filename.isEmpty() || dayCount < 1) return false

        val dates = getDateStrings(dayCount)
        for (date in dates) {
            // Plain substring match, so the date may appear anywhere in the name.
            if (filename.contains(date)) return true
        }

        return false
    }

    fun zipLast3DayLogs(): String {
        return try {
            val dir = File(Logger.getLogFolder())
            // A missing log folder returns an empty string rather than an archive path.
            if (!dir.exists() || !dir.isDirectory) return ""

            val files = ArrayList<File>()

            val allFiles = dir.listFiles()
            if (allFiles != null) {
                for (file in allFiles) {
                    val name = file.name
                    if (containsRecentDate(name, 3)) {
                        files.add(file)
                    }
                }
            }

            Logger.debug("DoUtils", "getLast3DayLogs: $files")

            val source = File("${FileUriHelper.getExternalDir(GameManager.getContext()).absolutePath}/AppLogs.zip")
            // An older archive at the same fixed path is deleted before the new one is written.
            if (source.exists()) {
                source.delete()
            }

            ZipUtils.zipFiles(files, source, "log")

            source.absolutePath
        } catch (e: Exception) {
            Logger.errorWithThrowable("DoUtils", "getLast3DayLogs: ", e)
            ""
        }
    }
}
