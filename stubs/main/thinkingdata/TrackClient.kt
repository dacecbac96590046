/*
 * STAND-IN for the ThinkingData analytics SDK, which no registry here serves. It is not the SDK:
 * it keeps each tracked event (name, properties, time, account) as one JSON line in a file in the
 * app's files dir, so what the app tracks can be read back. Only the members ThinkingDataManager
 * calls are here.
 */
package thinkingdata

import android.content.Context
import java.io.File
import org.json.JSONObject

class TrackClient(context: Context) {
    /** the file the events are kept in */
    val eventFile = File(context.filesDir, "thinkingdata_events.jsonl")

    private var accountId = ""

    private var superProperties = JSONObject()

    fun login(accountId: String) {
        this.accountId = accountId
    }

    /**
     * Properties sent with every later event.
     */
    fun setSuperProperties(properties: JSONObject) {
        superProperties = JSONObject(properties.toString())
    }

    @Synchronized
    fun track(eventName: String, properties: JSONObject?) {
        val merged = JSONObject(superProperties.toString())
        properties?.keys()?.forEach { merged.put(it, properties.get(it)) }
        val event = JSONObject()
            .put("event", eventName)
            .put("account_id", accountId)
            .put("time", System.currentTimeMillis())
            .put("properties", merged)
        eventFile.appendText(event.toString() + "\n")
    }
}
