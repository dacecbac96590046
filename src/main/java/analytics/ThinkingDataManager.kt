package analytics

import AppLog.Logger
import android.app.content.utils.ext.commonParams
import app.device.IntSdkInfo
import app.game.GameManager
import org.json.JSONObject
import thinkingdata.TrackClient

/**
 * Analytics events through the ThinkingData client (a stand-in, see stubs/main/thinkingdata).
 */
object ThinkingDataManager {
    private const val TAG = "ThinkingDataManager"

    private val client by lazy { TrackClient(GameManager.getContext()) }

    /**
     * Starts the client under the user's account id.
     */
    fun init() {
        client.login(IntSdkInfo.getTdAccountId())
        Logger.info(TAG, "init: ${client.eventFile}")
    }

    /**
     * Sends the common parameters with every later event.
     */
    fun setCommonProperties() {
        client.setSuperProperties(JSONObject(commonParams()))
    }

    fun trackEvent(name: String, properties: JSONObject) {
        Logger.info(TAG, "trackEvent: $name=$properties")
        client.track(name, properties)
    }

    fun sendThinkingDataEvent(name: String, properties: JSONObject) {
        trackEvent(name, properties)
    }
}
