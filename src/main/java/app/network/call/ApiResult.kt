package app.network.call

import retrofit2.HttpException

/**
 * The outcome of a retrofit call: a body, an HTTP error status, or a failure before any answer.
 */
sealed class ApiResult<out T> {
    class Success<T>(val value: T, val raw: okhttp3.Response) : ApiResult<T>()

    class Error(val exception: HttpException, val raw: okhttp3.Response) : ApiResult<Nothing>()

    class Failure(val exception: Throwable) : ApiResult<Nothing>()
}
