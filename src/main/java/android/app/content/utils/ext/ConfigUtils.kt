/*
 * Helpers for reading values from GameManager's third-party JSON and for checking emails against
 * the platform email pattern.
 */
package android.app.content.utils.ext

import android.util.Patterns
import app.game.GameManager
import org.json.JSONObject

fun getJsonString(pKey:String, key:String = ""):String{
    try {
        val data = GameManager.getThirdData()
        val json = JSONObject(data)
        val opt = json.opt(pKey)
        // The nested value is read only when pKey maps to an object and key is given; otherwise
        // pKey is read at the top level.
        return if(opt is JSONObject && key.isNotEmpty()){
            opt.optString(key)
        }else{
            json.optString(pKey)
        }
    } catch (e: Exception) {
        // Missing or unparseable data yields an empty string.
        return ""
    }
}

fun isEmail(email: String?): Boolean {
    if(email!=null&& email.isNotEmpty()){
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }else{
       return false
    }
}
