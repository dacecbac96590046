/*
 * Resolves host names for OkHttp by racing two DnsResolver queries and keeping the first non-empty
 * address list, falling back to the system resolver when neither yields one. lookup blocks its
 * calling thread through runBlocking until it has addresses or throws UnknownHostException.
 */
package app.dns

import AppLog.Logger
import app.device.DnsResolver
import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import okhttp3.Dns

/**
 * 同时调用多种DNS解析方法来解析主机名的自定义Dns解析器。
 *
 * 该解析器使用基于流的方法，并行尝试DoH和HttpDNS，
 * 一旦其中任何一个返回非空结果即返回；均无结果时回退到系统DNS。
 */
class SafeDnsResolver : Dns {

    private val logTag = "SafeDns-Net" // 日志标签

    /**
     * 查找给定主机名的IP地址。
     *
     * 给定主机名可能对应一个或多个IP地址。
     *
     * @param hostname 需要解析的主机名。
     * @return 主机名映射到的IP地址列表。
     * @throws UnknownHostException 如果所有DNS解析方法都未返回结果。
     */
    override fun lookup(hostname: String): List<InetAddress> = runBlocking {
        // Both queries share one 1000 ms budget, and a timeout makes the result null so the system
        // resolver takes over. If either query throws, merge cancels the other and catch ends the
        // flow with no value, so firstResult is null then too.
        val firstResult = try {
            withTimeout(1000) {
                // 同时执行DNS解析方法
                merge(
                    flow {
                        val dohDns = DnsResolver.instance.queryDoh(hostname)
                        Logger.debug(logTag, "lookup: dohDns=$dohDns")
                        // An empty list is never emitted, so it cannot win the race over the other
                        // query. If neither query emits, firstOrNull returns null.
                        if (dohDns.isNotEmpty()) emit(dohDns)  // 只有非空才发射
                    },
                    flow {
                        val aliDns = DnsResolver.instance.queryAliDns(hostname)
                        Logger.debug(logTag, "lookup: HttpDns=$aliDns")
                        if (aliDns.isNotEmpty()) emit(aliDns) // 只有非空才发射
                    }
                ).onStart {
                    Logger.debug(logTag, "lookup: onStart=$hostname")
                }.onEach {
                    Logger.debug(logTag, "lookup: onEach=$it")
                }.catch { e ->
                    Logger.errorWithThrowable(logTag, "lookup: catch", e)
                }.onCompletion {
                    Logger.debug(logTag, "lookup: onCompletion")
                }.firstOrNull() // 只获取第一个“非空”结果
            }
        } catch (e: TimeoutCancellationException) {
            Logger.errorWithThrowable(logTag, "lookup: ", e)
            null
        }

        Logger.debug(logTag, "lookup: firstResult=$firstResult")
        // The UnknownHostException thrown for an empty system result is caught just below and
        // rethrown with the combined message. Any other system lookup failure is rethrown the same
        // way.
        firstResult ?: try {
            Dns.SYSTEM.lookup(hostname).also {
                Logger.debug(logTag, "lookup: systemDns=$it")
                if (it.isEmpty()) throw UnknownHostException("System DNS returned empty for $hostname")
            }
        } catch (e: Exception) {
            throw UnknownHostException("All DNS methods failed for $hostname: ${e.message}")
        }
    }
}
