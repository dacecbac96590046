/*
 * Keeps a Retrofit ConfigApi pointed at one of several spare domains and moves it to the next
 * domain when asked. At construction, the subclass's comma-separated list is shuffled and its
 * first entry becomes the base URL. Each switchDomain call advances one index, and switchBaseUrl
 * rebuilds the API only when the domain actually changes. resetRetryCount restarts the index
 * without moving the current domain.
 */
package app.dns

import app.device.NetworkUtils
import app.game.GameManager

// retrofit统一管理类，切换域名逻辑
abstract class DomainSwitchRepository {
    private var baseUrl: String = ""
    private var retryCount = 0

    private val logTag = "NetDataRetryRepository"
    val spareDomains = mutableListOf<String>()

    protected lateinit var currentApi: ConfigApi
    private val retrofitLazy = lazy {
        createRetrofitFactory()
    }

    private fun createRetrofitFactory() =
        HttpClientFactory().setLoggingEnabled(GameManager.isDebugMode)

    private fun getRetrofitFactory(): HttpClientFactory {
        return retrofitLazy.value
    }

    private fun switchBaseUrl(domain: String) {
        if (baseUrl == domain) {
            return
        }
        baseUrl = domain
        val retrofit = getRetrofitFactory().create("https://${baseUrl}/")
        currentApi = retrofit.create(ConfigApi::class.java)
    }

    init {
        // This runs during the base constructor, so overrides of initSpareDomains and
        // getSpareDomainConfig see subclass properties that are not yet initialized.
        init()
    }

    private fun init() {
        initSpareDomains()
        // If getSpareDomainConfig throws, the list stays empty and this index throws.
        switchBaseUrl(spareDomains[0])
        AppLog.Logger.info(logTag, "init: baseUrl=$baseUrl，retries=$retryCount")
    }

    abstract fun getSpareDomainConfig(): String

    open fun initSpareDomains() {
        try {
            val domainShuffled = getSpareDomainConfig().split(",").shuffled()
            spareDomains.addAll(domainShuffled)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        AppLog.Logger.info(logTag, "initSpareDomains: spareDomains=$spareDomains")
    }

    fun resetRetryCount() {
        retryCount = 0
    }

    fun switchDomain(): Boolean {
        val isNetConnected = NetworkUtils.isNetConnected()
        AppLog.Logger.info(logTag, "switchDomain: isNetConnected=$isNetConnected")
        if (isNetConnected) {
            // The retry counter is incremented inside this log message, so dropping the log line
            // would stop switching. With three domains, the first two calls move to indexes 1 and
            // 2 and return true; the third returns false and keeps the last domain.
            AppLog.Logger.info(logTag, "switchDomain before: baseUrl=$baseUrl，retries=${++retryCount}")
            if (spareDomains.isNotEmpty() && retryCount < spareDomains.size) {
                switchBaseUrl(spareDomains[retryCount])
                AppLog.Logger.info(logTag, "switchDomain after: baseUrl=$baseUrl，retries=$retryCount")
                // 还可以继续切换备用域名
                if (retryCount < spareDomains.size) {
                    return true
                }
            }
        }
        return false
    }

}
