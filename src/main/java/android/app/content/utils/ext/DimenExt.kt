/*
 * Converts dp values to pixels with the system display metrics, and reads the status bar height
 * from ScreenUtils.
 */
package android.app.content.utils.ext

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import app.device.ScreenUtils

fun Any.dpToPx() = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics
)

fun Context.getStatusBarHeight(): Int {
    return ScreenUtils.statusBarHeight(this)
}
