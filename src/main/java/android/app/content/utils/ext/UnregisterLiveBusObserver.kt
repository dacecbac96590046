/*
 * Singleton LiveData observer that logs each emitted value through DebugUtils and then passes it
 * to handleChanged.
 */
package android.app.content.utils.ext

import androidx.lifecycle.Observer

// UnregisterLiveBusObserver 单例类
object UnregisterLiveBusObserver : Observer<Any?> {
    override fun onChanged(value: Any?) {
        DebugUtils.logValue(value,)
        handleChanged(value)
    }

    private fun handleChanged(value: Any?) {
    }
}
