/*
 * Retrofit call helpers on top of a lazily built OkHttpClient. awaitResult unwraps ApiResult into
 * a value or a thrown exception. awaitData also requires a JSON envelope whose "code" is "OK".
 */
package android.app.content.utils.ext

import AppLog.Logger
import app.game.GameManager
import app.network.call.ApiResult
import app.network.call.await
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import java.util.concurrent.TimeUnit

/**
 * Client
 */

private val clientLazy: Lazy<OkHttpClient> = lazy { createClient() }

val client: OkHttpClient
    get() = clientLazy.value

suspend fun <T> Call<T>.awaitResult(): T {
    // Error and Failure are handled the same way: each rethrows its exception.
    return when (val res: ApiResult<T> = this.await()) {
        is ApiResult.Success<T> -> res.value
        is ApiResult.Error -> throw res.exception
        is ApiResult.Failure -> throw res.exception
    }
}

suspend fun Call<String>.awaitData(): String {
    return when (val res: ApiResult<String> = this.await()) {
        is ApiResult.Success<String> -> {
            val json = res.value.parseJsonObject()
            Logger.info("NetDataWrapper", "getDataOrThrow: $json")
            val code = json.optString("code")
            val msg = json.optString("msg")
            val data = json.optString("data")
            // For a body such as {"code":"OK","data":{"id":1}}, the result is the data text. Any
            // other code throws with "msg" as the message. A non-JSON body parses to an empty
            // object, so it throws with an empty message.
            if (code != "OK") throw Exception(msg)
            return data
        }
        is ApiResult.Error -> {
            throw res.exception
        }

        is ApiResult.Failure -> {
            throw res.exception
        }
    }
}


private fun createClient(): OkHttpClient {
    // Read, write and connect each time out after 3 seconds.
    val builder = OkHttpClient.Builder()
        .readTimeout(3000, TimeUnit.MILLISECONDS)
        .writeTimeout(3000, TimeUnit.MILLISECONDS)
        .connectTimeout(3000, TimeUnit.MILLISECONDS)
    // Full request and response bodies are logged only in debug mode.
    if (GameManager.isDebugMode) {
        val logInterceptor = HttpLoggingInterceptor()
        logInterceptor.level = HttpLoggingInterceptor.Level.BODY
        builder.addInterceptor(logInterceptor)
    }
    return builder.build()
}
