package app.device

import android.content.Context

object ScreenUtils {

    /**
     * The system's status bar height in pixels, or 0 where the system names none.
     */
    fun statusBarHeight(context: Context): Int {
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }
}
