/*
 * Overlays a page with one of three states chosen by the caller: the spinner alone, a black error
 * panel whose Retry button goes back to the spinner and then calls the refresh listener, or no
 * overlay at all. It starts in the loading state. showContent hides only the layout itself, so
 * showLoading and showError each set the layout visible again along with the child they pick.
 */
package android.app.content.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Lies over the page: a progress spinner while it loads, an error message with a Retry button
 * when it failed, and nothing once the content shows.
 */
class LoadingLayout(context: Context) : FrameLayout(context) {
    /**
     * Stays null until setRefreshListener runs; Retry then only brings back the spinner.
     */
    private var refreshListener: (() -> Unit)? = null

    private val progress = ProgressBar(context)

    private val errorView = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.BLACK)
        addView(TextView(context).apply {
            text = "Network error, please try again."
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        })
        addView(Button(context).apply {
            text = "Retry"
            setOnClickListener {
                // The spinner shows before the listener runs, so a listener that fails at once can
                // call showError and that state stays.
                showLoading()
                refreshListener?.invoke()
            }
        })
    }

    init {
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(errorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        showLoading()
    }

    fun showLoading() {
        visibility = VISIBLE
        progress.visibility = VISIBLE
        errorView.visibility = GONE
    }

    fun showError() {
        visibility = VISIBLE
        progress.visibility = GONE
        errorView.visibility = VISIBLE
    }

    fun showContent() {
        visibility = GONE
    }

    fun setRefreshListener(listener: () -> Unit) {
        refreshListener = listener
    }
}
