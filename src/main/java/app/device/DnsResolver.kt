package app.device

import android.app.content.utils.ext.config
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Name lookups beside the system resolver: DNS over HTTPS at two resolvers. Their URLs are settings
 * in the app's store (SP_DNS_DOH_URL, SP_DNS_ALI_URL); the defaults are the public resolvers.
 */
class DnsResolver private constructor() {

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()
    }

    private fun resolverOf(url: String): DnsOverHttps =
        DnsOverHttps.Builder().client(client).url(url.toHttpUrl()).build()

    /**
     * Addresses from the main DoH resolver.
     */
    fun queryDoh(host: String): List<InetAddress> =
        resolverOf(config.getString(DOH_URL_KEY, DEFAULT_DOH_URL)).lookup(host)

    /**
     * Addresses from the second (Ali) DoH resolver.
     */
    fun queryAliDns(host: String): List<InetAddress> =
        resolverOf(config.getString(ALI_URL_KEY, DEFAULT_ALI_URL)).lookup(host)

    companion object {
        const val DOH_URL_KEY = "SP_DNS_DOH_URL"
        const val ALI_URL_KEY = "SP_DNS_ALI_URL"
        private const val DEFAULT_DOH_URL = "https://dns.google/dns-query"
        private const val DEFAULT_ALI_URL = "https://dns.alidns.com/dns-query"

        val instance: DnsResolver by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DnsResolver() }

        /**
         * One line for each resolver, system first: its addresses, or why it found none.
         */
        fun resolveAll(host: String): Flow<String> = flow {
            val lookups = listOf<Pair<String, (String) -> List<InetAddress>>>(
                "System" to { InetAddress.getAllByName(it).toList() },
                "DoH" to instance::queryDoh,
                "AliDNS" to instance::queryAliDns
            )
            for ((name, lookup) in lookups) {
                val line = try {
                    "$name: " + lookup(host).joinToString { it.hostAddress ?: "" }
                } catch (e: Exception) {
                    "$name: failed, ${e.message}"
                }
                emit(line)
            }
        }.flowOn(Dispatchers.IO)
    }
}
