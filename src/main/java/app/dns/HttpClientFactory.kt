/*
 * Builds a Retrofit instance for one base URL over a fresh OkHttpClient with 5-second timeouts,
 * the app's DNS resolver and request signing. Interceptors run in the order they are added:
 * SignInterceptor first, then body logging when enabled, then any passed in. As a result, the log
 * shows the signed, gzipped request.
 */
package app.dns

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class HttpClientFactory {

    //retrofit超时时间，5秒
    private var timeoutMillis = 5000L

    //是否开启网络日志
    private var loggingEnabled = true

    /**
     * Returns the same factory so calls can be chained; only create calls made afterwards use the
     * new value.
     */
    fun setLoggingEnabled(enabled: Boolean) = apply {
        this.loggingEnabled = enabled
    }

    fun create(baseUrl: String, vararg interceptors: Interceptor): Retrofit {
        val builder = OkHttpClient.Builder()
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)

            .dns(SafeDnsResolver())

            //拦截器，添加签名认证
            .addInterceptor(SignInterceptor())

        if (loggingEnabled) {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(loggingInterceptor)
        }

        interceptors.forEach { builder.addInterceptor(it) }

        return Retrofit.Builder()
            .client(builder.build())
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
