package analytics

import AppLog.Logger
import android.app.content.utils.ext.getJsonString
import android.app.content.utils.ext.mainScope
import android.app.content.utils.ext.toStringMap
import app.game.GameManager
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import kotlinx.coroutines.launch

/**
 * The Adjust SDK as the shell uses it: the Google ad id, the start from the third config, global
 * parameters and the attribution.
 */
object AdjustHelper {
    private const val TAG = "AdjustHelper"

    @Volatile
    private var googleAdId = ""

    private var initialized = false

    private val pending = mutableListOf<() -> Unit>()

    /**
     * Asks the SDK for the Google ad id (empty when there is none) and calls back once with it.
     */
    fun resolveGoogleAdId(callback: (String) -> Unit) {
        Adjust.getGoogleAdId(GameManager.getContext()) { adId ->
            googleAdId = adId ?: ""
            Logger.info(TAG, "resolveGoogleAdId: $googleAdId")
            callback(googleAdId)
        }
    }

    /**
     * The ad id that resolveGoogleAdId found last, or empty.
     */
    fun getGoogleAdId(): String = googleAdId

    /**
     * Starts the SDK with the app token of the third config (sandbox in debug builds), then runs
     * what waited for it.
     */
    fun initFromConfig() {
        val appToken = getJsonString("adjust", "app_token")
        val environment =
            if (GameManager.isDebugMode) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        Logger.info(TAG, "initFromConfig: token=$appToken, environment=$environment")
        Adjust.initSdk(AdjustConfig(GameManager.getContext(), appToken, environment))
        val waiting = synchronized(this) {
            initialized = true
            pending.toList().also { pending.clear() }
        }
        mainScope.launch { waiting.forEach { it() } }
    }

    /**
     * Adds the common parameters to every event the SDK sends.
     */
    fun configGlobalParams() {
        toStringMap().forEach { (key, value) -> Adjust.addGlobalCallbackParameter(key, value) }
    }

    /**
     * Reads the attribution from the SDK and logs it.
     */
    fun fetchAttribution() {
        Adjust.getAttribution { attribution ->
            Logger.info(TAG, "fetchAttribution: $attribution")
        }
    }

    /**
     * Runs the block at once when the SDK was started, else when initFromConfig runs.
     */
    fun whenInitialized(block: () -> Unit) {
        val runNow = synchronized(this) {
            if (!initialized) pending.add(block)
            initialized
        }
        if (runNow) block()
    }
}
