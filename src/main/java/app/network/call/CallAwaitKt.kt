/*
 * Turns a Retrofit callback into a suspending ApiResult: a successful response with a body becomes
 * Success, a non-2xx response becomes Error, and a transport failure or null body becomes Failure.
 * Cancelling the coroutine cancels the call.
 */
package app.network.call

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

internal suspend fun <T> Call<T>.await(): ApiResult<T> = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // runCatching makes an exception thrown while building the result resume the caller
            // with that exception instead of an ApiResult.
            cont.resumeWith(kotlin.runCatching {
                if (response.isSuccessful) {
                    response.body()?.let {
                        ApiResult.Success(
                            it,
                            response.raw()
                        )
                    } ?: ApiResult.Failure(NullPointerException("Response body is null"))
                } else {
                    ApiResult.Error(HttpException(response), response.raw())
                }
            })
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // A cancelled call reports itself through onFailure, so that case is not resumed.
            if (cont.isCancelled) return
            cont.resumeWith(Result.success(ApiResult.Failure(t)))
        }
    })
    bindCancellation(cont)
}

// Cancels the underlying call when the coroutine is cancelled.
internal fun Call<*>.bindCancellation(cont: CancellableContinuation<*>) {
    registerCancel(cont)
}

private fun Call<*>.registerCancel(cont: CancellableContinuation<*>) {
    cont.invokeOnCancellation {
        try {
            // Exceptions are swallowed because a cancellation handler must not throw.
            cancel()
        } catch (_: Throwable) {
        }
    }
}
