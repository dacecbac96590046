/*
 * Shows and hides a single app-wide loading dialog built in code: a rounded translucent panel
 * holding a spinner and an optional caption. toggleLoading is the one entry point; it builds the
 * dialog on the first show, keeps it in loadingDialog, and on hide dismisses it and clears the
 * field, so the next show builds a fresh dialog with the new context and text. Calls belong on the
 * UI thread, since the method creates and shows Android views.
 */
package app.device

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.game.GameManager
import AppLog.Logger

object LoadingDialog {
    /**
     * Non-null from a show until the next hide or failure; while it is set, later shows reuse it
     * and ignore their txt argument.
     */
    private var loadingDialog: Dialog? = null

    /** Helper to convert DP to PX */
    private fun dpToPx(context: Context, dp: Float): Int {
        val metrics = context.resources.displayMetrics
        // E.g. 16dp on a screen with density 2.0 gives 32px; toInt drops any fraction.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
    }

    private fun createLayout(context: Context, txt: String): LinearLayout {
        val loadingLayout = LinearLayout(context)
        loadingLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        val shape = GradientDrawable()

        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadius = dpToPx(context, 16f).toFloat()
        // The eight-digit hex string carries an alpha byte, so the panel lets the screen behind it
        // show through.
        shape.setColor(Color.parseColor("#50333333"))

        loadingLayout.background = shape
        loadingLayout.orientation = LinearLayout.VERTICAL
        loadingLayout.gravity = Gravity.CENTER
        val padding = dpToPx(context, 20f)
        // Horizontal padding is twice the vertical, so the panel is wider than tall around the
        // spinner.
        loadingLayout.setPadding(padding * 2, padding, padding * 2, padding)

        // ProgressBar
        val loadingIcon = ProgressBar(context)
        loadingIcon.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        loadingLayout.addView(loadingIcon)

        // An empty string leaves only the spinner, with no caption view.
        if (txt.isNotEmpty()) {
            val loadingText = TextView(context)
            val textParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

            textParams.topMargin = dpToPx(context, 10f)
            loadingText.layoutParams = textParams
            loadingText.text = txt
            loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            loadingText.setTextColor(Color.WHITE)

            loadingLayout.addView(loadingText)
        }

        return loadingLayout
    }

    @JvmStatic
    fun toggleLoading(
        context: Context?,
        visible: Boolean,
        txt: String = "Loading...",
    ) {
        try {
            if (visible) {
                // A null context cannot build a dialog, so such a call can only re-show one that
                // already exists.
                if (loadingDialog == null && context != null) {
                    val dialog = Dialog(context)
                    val dialogWindow = dialog.window

                    if (dialogWindow != null) {
                        // Optional: Add custom styling to the dialog
                        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                        // Set dialog width and height to be compact
                        dialogWindow.setLayout(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                        dialogWindow.setGravity(Gravity.CENTER)
                    }

                    // Has to come before setContentView, because Android rejects window features
                    // requested after content is added.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(createLayout(context, txt))
                    // Back press or an outside touch cancels it only in debug mode; a cancelled
                    // dialog stays in loadingDialog and is shown again by the next visible call.
                    dialog.setCancelable(GameManager.isDebugMode)
                    loadingDialog = dialog
                }

                if (loadingDialog != null && !loadingDialog!!.isShowing) {
                    loadingDialog?.show()
                }
            } else if (loadingDialog != null) {
                if (loadingDialog!!.isShowing) {
                    loadingDialog?.dismiss()
                }

                loadingDialog = null
            }
        } catch (e: Exception) {
            // Any failure drops the reference so the next call starts from scratch.
            Logger.errorWithThrowable("LoadingUtils", "showDialog: ", e)
            loadingDialog = null
        }
    }
}
