/*
 * Turns a JSON request from the page into a reflective call on WebGameBridge. It answers with the
 * result's text, an empty string for Unit or null, or a JSON object with an error key when
 * parsing, lookup or the call throws.
 */
package bridge

import AppLog.Logger
import app.bridge.WebGameBridge
import kotlin.reflect.KVisibility
import kotlin.reflect.full.declaredMemberFunctions
import org.json.JSONObject

/**
 * Dispatches a page request `{"method": name, "args": [..]}` to the public function of that name
 * on the bridge, and answers its result as a String.
 */
class JsCallProcessor(private val bridge: WebGameBridge) {
    private val tag = "JsCallProcessor"

    fun handleCall(request: String): String {
        return try {
            val json = JSONObject(request)
            val method = json.getString("method")
            val argsJson = json.optJSONArray("args")
            // A missing args array gives zero arguments. Each element is later passed as its
            // toString, so matched bridge functions receive String arguments.
            val args = (0 until (argsJson?.length() ?: 0)).map { argsJson!!.opt(it) }
            val function = bridge::class.declaredMemberFunctions.firstOrNull {
                // Matches by name, by public visibility and by arity, counting the receiver as the
                // first parameter. For {"method":"openPush","args":["x"]} the function needs two
                // parameters: the bridge and one argument.
                it.name == method && it.visibility == KVisibility.PUBLIC && it.parameters.size == args.size + 1
            } ?: throw NoSuchMethodException("$method with ${args.size} args")
            Logger.info(tag, "handleCall: $method $args")
            val result = function.call(bridge, *args.map { it?.toString() }.toTypedArray())
            if (result == null || result == Unit) "" else result.toString()
        } catch (e: Exception) {
            Logger.errorWithThrowable(tag, "handleCall: $request", e)
            // Failures are logged with the whole request and returned to the page instead of
            // thrown.
            JSONObject().put("error", e.toString()).toString()
        }
    }
}
