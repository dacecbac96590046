/*
 * Shows a short toast, printing any exception's stack trace instead of letting it escape.
 */
package android.app.content.utils.ext

import android.content.Context
import android.widget.Toast

fun showToast(context: Context, message: String) {
    //使用try-catch保证在调用的时候不产生崩溃
    try {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }catch (e:Exception){
        e.printStackTrace()
    }
}
