package android.app.content.utils.ext

import android.content.Context
import android.widget.Toast

/**
 * Shows a short toast and prints any exception instead of throwing it; it does not switch
 * dispatcher, so the caller must run on a Looper thread.
 */
suspend fun showToastCoroutine(context: Context, message: String) {
    try {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
