/*
 * Dimension helpers: dp to pixel conversion and a status bar height lookup through ScreenUtils.
 */
package android.app.content.utils.ext

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import screen.ScreenUtils

internal fun Any.dpToPx(): Float {
    // Any value passes through toFloat, so non-numeric input gives 0 px.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        toFloat(this),
        Resources.getSystem().displayMetrics
    )
}

fun Context.getStatusBarHeight(): Int {
    return ScreenUtils.Companion.getStatusBarHeight(this)
}
