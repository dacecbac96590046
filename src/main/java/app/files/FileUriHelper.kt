package app.files

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import app.game.GameManager
import java.io.File

object FileUriHelper {

    /**
     * A content Uri for the file through the app's FileProvider, for sharing it with other apps.
     */
    fun toUri(file: File): Uri? {
        return FileProvider.getUriForFile(
            GameManager.getContext(),
            GameManager.getFileProviderAuthority(),
            file
        )
    }

    /**
     * The app's external files folder, or its internal one where no external storage is mounted.
     */
    fun getExternalDir(context: Context): File {
        return context.getExternalFilesDir(null) ?: context.filesDir
    }

    /**
     * The folder for downloads of the given type; a null type gives the Download folder.
     */
    fun getDownloadDir(context: Context, type: String?): File {
        val folder = type ?: Environment.DIRECTORY_DOWNLOADS
        val dir = context.getExternalFilesDir(folder) ?: File(context.filesDir, folder)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }
}
