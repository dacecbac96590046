/*
 * Adapts a Kotlin lambda to a LiveData Observer by forwarding each changed value to it.
 */
package android.app.content.utils.ext

import androidx.lifecycle.Observer

class WrappedObserver<T>(private val onChanged: (T) -> Unit) : Observer<T> {

    override fun onChanged(t: T) {
        onChanged.invoke(t)
    }

}
