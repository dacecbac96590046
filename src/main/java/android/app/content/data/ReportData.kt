/*
 * Report record built either for a user (id, email, message) or for an event (type, message), with
 * the other fields left at their defaults.
 */
package android.app.content.data

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class ReportData {
    var need_log = false
    var need_network: Boolean = false
    var user_id: String = ""
    var email: String = ""
    var message: String = ""
    var url: String = ""
    var event_type: String = ""
    /**
     * event_id and event_time read the clock separately, so their timestamps can differ.
     */
    val event_id: String = "Hmac_${System.currentTimeMillis()}"

    var event_time: Long = System.currentTimeMillis()
    var extra = JSONObject()

    constructor(user_id: String, email: String, msg: String) {
        this.user_id = user_id
        this.email = email
        message = msg
    }

    constructor(
        type: String,
        msg: String
    ) {
        event_type = type
        message = msg
    }

    /**
     * Leaves out message, event_type and extra.
     */
    override fun toString(): String {
        return "ReportData(event_id=$event_id,user_id='$user_id', email='$email', event_time='$event_time', url='$url')"
    }
}
