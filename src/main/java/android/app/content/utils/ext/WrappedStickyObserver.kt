/*
 * Forwards each LiveData value to the wrapped lambda, behaving the same as WrappedObserver.
 */
package android.app.content.utils.ext

import androidx.lifecycle.Observer

class WrappedStickyObserver<T>(private val onChanged: (T) -> Unit) : Observer<T> {


    override fun onChanged(t: T) {
        onChanged.invoke(t)
    }

}
