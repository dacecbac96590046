package keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * In a full-screen window the system does not resize the page for the soft keyboard. This keeps
 * the view's height to the part of the window the keyboard leaves visible.
 */
class KeyboardFitter(private val activity: Activity, private val view: View) {
    private var lastVisibleHeight = 0

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { fit() }

    fun start() {
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun release() {
        activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    private fun fit() {
        val frame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(frame)
        val visibleHeight = frame.bottom
        if (visibleHeight == lastVisibleHeight) return
        lastVisibleHeight = visibleHeight
        val params = view.layoutParams ?: return
        val fullHeight = activity.window.decorView.height
        // The keyboard is up when it hides more than a quarter of the window.
        params.height = if (fullHeight - visibleHeight > fullHeight / 4) visibleHeight else ViewGroup.LayoutParams.MATCH_PARENT
        view.requestLayout()
    }
}
