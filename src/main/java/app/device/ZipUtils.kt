/*
 * Writes a list of files into one ZIP archive, optionally under a folder prefix inside the
 * archive, through Sentry-instrumented file streams. It returns true once the archive is written,
 * and false when the list is empty or an I/O or security error occurs. In those error cases it
 * deletes the partial output file.
 */
package app.device

import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.instrumentation.file.SentryFileInputStream
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtils {

    fun zipFiles(
        filesToZip: List<File>,
        outputZipFile: File,
        folder: String?,
    ): Boolean {
        try {
            if (filesToZip.isEmpty()) {
                SentryLogcatAdapter.w("ZipUtils", "No files provided to zip.")
                return false
            }
            // The prefix is normalized to end in one slash: null or blank gives none, logs becomes
            // logs/, and logs/ stays as it is.
            val folderName = if (folder.isNullOrBlank()) {
                ""
            } else if (!folder.endsWith("/")) {
                "${folder}/"
            } else {
                folder
            }

            SentryFileOutputStream.Factory.create(FileOutputStream(outputZipFile), outputZipFile).use { fos ->
                BufferedOutputStream(fos).use { bos ->
                    ZipOutputStream(bos).use { zos ->
                        for (file in filesToZip) {
                            // Missing paths and directories are skipped, so the result can still
                            // be true for an archive with no entries.
                            if (!file.exists() || !file.isFile) {
                                SentryLogcatAdapter.w( "ZipUtils",
                                    "File does not exist or is not a file, skipping: ${file.absolutePath}", )
                                continue
                            }

                            val name = file.name
                            // Entries use only the file name, so two files with the same name in
                            // different directories collide; ZipOutputStream then throws a
                            // ZipException, an IOException, which leads to the
                            // delete-and-return-false path.
                            val entryName: String = "${folderName}${name}"
                            val zipEntry = ZipEntry(entryName)

                            zos.putNextEntry(zipEntry)
                            SentryFileInputStream.Factory.create(FileInputStream(file), file).use { fis ->
                                BufferedInputStream(fis).use { bis ->
                                    bis.copyTo(zos)
                                }
                            }
                            zos.closeEntry()
                        }
                        // Closing the nested streams through use writes the ZIP central directory;
                        // exceptions other than IOException or SecurityException are not caught
                        // here.
                        zos.flush()
                    }
                }
            }
        } catch (e: IOException) {
            SentryLogcatAdapter.e( "ZipUtils", "Error creating ZIP file: ${outputZipFile.absolutePath}", e, )
            outputZipFile.delete()
            return false
        } catch (e: SecurityException) {
            SentryLogcatAdapter.e( "ZipUtils", "Security error creating ZIP file: ${outputZipFile.absolutePath}", e, )
            outputZipFile.delete()
            return false
        }
        return true
    }





}
