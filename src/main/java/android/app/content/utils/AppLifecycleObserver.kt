/*
 * Tracks whether the app process is in the foreground by observing ProcessLifecycleOwner through
 * one lazily created instance. init() registers that instance, and each lifecycle event then
 * updates a flag held in the companion.
 */
package android.app.content.utils

import android.app.content.utils.ext.mainScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.launch
import AppLog.Logger

class AppLifecycleObserver : LifecycleEventObserver {

    private val TAG = "AppLifecycleObserver"

    fun init(){
        // Lifecycle registries require addObserver on the main thread, so the call is launched in
        // mainScope.
        mainScope.launch {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppLifecycleObserver)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        Logger.info(TAG,"onStateChanged: $event")
        // ON_RESUME sets the flag and ON_STOP clears it. ON_PAUSE leaves it set, so a paused but
        // still visible app counts as foreground.
        if (event == Lifecycle.Event.ON_RESUME) {
            isAppInForeground = true
        } else if (event == Lifecycle.Event.ON_STOP) {
            isAppInForeground = false
        }
    }

    companion object{
        private var isAppInForeground = false
        fun getInstance(): AppLifecycleObserver {
            return instance
        }

        @get:JvmName("lazyInstance")
        private val instance: AppLifecycleObserver by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AppLifecycleObserver()
        }
    }

}
