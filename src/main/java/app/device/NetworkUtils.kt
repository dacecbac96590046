/*
 * Reports connectivity, transport type, local IPv4 addresses, VPN use and DNS servers from
 * ConnectivityManager and java.net interfaces, and pulls host names out of URL-like strings.
 * getNetworkState() gathers these into one JSON string and, through isNetConnected(), refreshes
 * the cached isConnected flag that isConnected() returns. After registerNetworkCallback(),
 * NetworkStateCallback refreshes that flag on every availability, loss or capability change. The
 * ConnectivityManager is created lazily from GameManager's context on first use, so that context
 * has to exist before any connectivity lookup.
 */
package app.device

import android.app.content.net.log.ReportManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import app.game.GameManager
import AppLog.Logger
import org.json.JSONObject
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URI

object NetworkUtils {

    /**
     * Cached result of the last isNetConnected() call. It stays false until that runs.
     */
    private var isConnected: Boolean = false
    @JvmStatic
    fun isConnected(): Boolean {
        return isConnected
    }

    @JvmStatic
    fun isNetConnected(): Boolean {
        // A network counts as connected only when it declares internet access and the system has
        // also validated it; no active network or no capabilities leaves hasInternet false.
        val network = connectivityManager.activeNetwork
        var hasInternet = false
        network?.let {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            networkCapabilities?.let {
                val hasInternetCapability =
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                Logger.debug(
                    "NetworkUtils",
                    "isNetConnected: hasCapability(NET_CAPABILITY_INTERNET)=$hasInternetCapability"
                )
                val hasValidatedCapability =
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                Logger.debug(
                    "NetworkUtils",
                    "isNetConnected: hasCapability(NET_CAPABILITY_VALIDATED)=$hasValidatedCapability"
                )
                hasInternet =
                    hasInternetCapability && hasValidatedCapability
            }
        }
        // Every call overwrites the cached flag, including with false, so isConnected() can answer
        // without querying the system.
        isConnected = hasInternet
        return hasInternet
    }

    /**
     * onAvailable and onLost call getNetworkState() for its side effect of refreshing the cached
     * flag; the returned string is discarded. onCapabilitiesChanged refreshes it through
     * isNetConnected(), as validation may come after onAvailable.
     */
    class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Logger.debug("NetworkUtils", "registerNetworkCallback onAvailable: ")
            getNetworkState()
            // This runs on every availability event, after the state refresh.
            ReportManager.instance.dealErrorReports()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Logger.debug("NetworkUtils", "registerNetworkCallback onLost: ")
            getNetworkState()
        }
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, capabilities)
            val hasInternetCapability =
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val hasValidatedCapability =
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            Logger.debug(
                "NetworkUtils",
                "registerNetworkCallback onCapabilitiesChanged: ${hasInternetCapability && hasValidatedCapability}"
            )
            isNetConnected()
        }
    }

    //返回当前网络状态
    @JvmStatic
    fun getNetworkState(): String {
        // This runs before any lookup that could create the lazy ConnectivityManager from
        // GameManager's context.
        GameManager.checkContext()
        val networkState = JSONObject()
        try {
            //是否连接网络
            val isNetConnected = isNetConnected()
            networkState.put("isNetConnected", isNetConnected)
            //vpn链接是否被激活
            val vpnActive = isVpnActive()
            networkState.put("isOpenVpn", vpnActive)
            //获取 IP地址
            networkState.put("ip", getIpAddresses())
            // Type and RSSI are queried only while connected; otherwise networkType is NONE and no
            // wifiRssi key is written. On Wi-Fi a result holds isNetConnected true, isOpenVpn, ip
            // such as {wlan0: address}, networkType WIFI and a negative wifiRssi.
            if (isNetConnected) {
                val networkType = getNetworkType()
                networkState.put("networkType", networkType)
                // A network that getNetworkType() reports as VPN gets no wifiRssi, even when it
                // also has a Wi-Fi transport.
                if ("WIFI" == networkType) {
                    //如果是Wi-fi链接，还需要返回链接强度
                    val rssi = getWifiRssi(GameManager.getContext())
                    networkState.put("wifiRssi", rssi)
                }
            } else {
                networkState.put("networkType", "NONE")
            }
        } catch (e: Exception) {
            // An exception stops the remaining puts, so the returned JSON keeps only the keys
            // written before the failure.
            Logger.errorWithThrowable("NetworkUtils", "getNetworkState: ", e)
        }
        val jsonStr = networkState.toString()
        Logger.debug("NetworkUtils", "getNetworkState: $jsonStr")
        return jsonStr
    }


    /**
     * WiFi 信号强度 (RSSI)
     */
    private fun getWifiRssi(context: Context): Int {
        val wifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // RSSI is in dBm, a negative number where values nearer zero mean a stronger signal.
        return wifiInfo.rssi
    }

    private val connectivityManager: ConnectivityManager by lazy(
        initializer = ::createConnectivityManager
    )

    private fun createConnectivityManager(): ConnectivityManager {
        return GameManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }


    private fun toAddressString(address: InetAddress): CharSequence {
        return address.hostAddress ?: "N/A"
    }


    /**
     * 获取当前网络类型
     */
    fun getNetworkType(): String {
        // No active network gives NONE, and an active network without capabilities gives UNKNOWN.
        val activeNetwork = connectivityManager.activeNetwork ?: return "NONE"
        val capabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return "UNKNOWN"

        // The first matching branch wins, so a network with both VPN and Wi-Fi transports returns
        // VPN, and cellular is refined further by getMobileNetworkType().
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> getMobileNetworkType()
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "UNKNOWN"
        }
    }


    /**
     * 监听网络变化状态
     */
    fun registerNetworkCallback() {
        val context = GameManager.getContext()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The request matches networks with internet capability on either Wi-Fi or cellular
        // transport, so Ethernet-only changes do not reach the callback.
        val builder = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Each call registers a new NetworkStateCallback instance, and no reference to it is kept.
        manager.registerNetworkCallback(builder.build(), NetworkStateCallback())
    }

    /**
     * 检测当前 VPN 连接是否已激活
     */
    fun isVpnActive(): Boolean {
        val ipJson = getIpAddresses()
        // Either test is enough: the active network is typed VPN, or an interface named tun0 is up
        // with a non-loopback IPv4 address.
        return getNetworkType() == "VPN" || ipJson.has("tun0")
    }

    /**
     * 获取本机 IP 地址信息
     */
    fun getIpAddresses(): JSONObject {
        val json = JSONObject()
        try {
            // 遍历所有网络接口
            for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                // 遍历该网络接口显式绑定的所有 IP 地址
                for (address in networkInterface.inetAddresses) {
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        // Keys are interface names, so when one interface has several IPv4
                        // addresses, put overwrites and only the last one listed is kept; IPv6
                        // addresses are never included.
                        json.put(networkInterface.name, address.getHostAddress())
                    }

                }
            }
        } catch (e: Exception) {
            // On failure the JSON collected so far is returned, possibly empty.
            e.printStackTrace()
        }
        return json
    }


    /**
     * 获取 URL 中的域名部分。
     * 此函数首先尝试作为标准 URL 解析，如果失败，则尝试从类似域名的字符串中提取。
     */
    fun getDomainName(url: String): String? {
        try {
            val uri = URI(url)
            val host = uri.host
            // 如果 uri.host 部分返回非空值（即对于像 "http://example.com" 这样的URL能正确解析）
            if (host != null) {
                return host
            }

            // 如果 host 为 null, 说明 URI 可能不是一个完整的 URI (例如它不包含 scheme)。
            // 让我们检查它是否可能是一个简单的域名。
            if (!url.contains("://")) { // 它不是一个带方案的有效URI
                // Example: example.com:8080 parses as an opaque URI whose scheme is example.com,
                // so host is null and this branch cuts it to example.com.
                if (!url.contains("/")) { // 简单的域名，没有路径, 例如 "example.com"
                    var hostPart = if (url.contains("@")) url.substringAfter("@") else url     // 如果存在用户信息，则移除 (例如 "user:pass@example.com")
                    hostPart = hostPart.substringBefore(":")   // 如果存在端口，则移除 (例如 "example.com:8080")
                    return hostPart
                } else { // 可能是带有路径但没有方案的域名，例如 "example.com/path"
                    var hostPart = url.substringBefore("/")    // 隔离域名/授权部分
                    hostPart = if (hostPart.contains("@")) hostPart.substringAfter("@") else hostPart // 移除用户信息
                    hostPart = hostPart.substringBefore(":")    // 移除端口
                    return hostPart
                }
            }
            // 如果到达此处, 意味着 uri.host 为 null 且 URL 包含 "://" (例如 "http://")
            // 这意味着它是一个拥有方案但授权部分可能没有标准形式的URI，
            // 或者是一个 uri.host 返回其他 null 的边界情况。
            return null
        } catch (e: java.net.URISyntaxException) {
            Logger.error("NetworkUtils", "URISyntaxException for URL: $url - ${e.message}")
            // 如果URL在语法上是错误的 (例如 "aaaa" 或 "aaa.bb.cc sss" )
            // 这里，我们遵循类似的启发式规则，假设它可能是一个裸露的域名。
            if (!url.contains("://") && url.contains(".")) {
                var hostPart = url
                if (hostPart.contains("/")) hostPart = hostPart.substringBefore("/")

                hostPart = if (hostPart.contains("@")) hostPart.substringAfter("@") else hostPart
                hostPart = hostPart.substringBefore(":")
                return hostPart.removePrefix("www.")

            }
        } catch (e: Exception) {
            Logger.error("NetworkUtils", "getDomainName: Error parsing domain for URL: $url - ${e.message}")
        }
        return null

    }


    /**
     * 获取当前网络的 DNS 服务器
     */
    fun getDnsServers(): String? {
        val activeNetwork = connectivityManager.getActiveNetwork()
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
        // joinToString uses its default comma-and-space separator, so two servers give one string
        // like a, b; null link properties give null.
        return linkProperties?.dnsServers?.joinToString { toAddressString(it) }
    }

    /**
     * 获取移动网络类型
     */
    fun getMobileNetworkType(): String {
        // This uses the older NetworkInfo subtype: with no active NetworkInfo it reports plain
        // MOBILE, and any subtype not listed below gives UNKNOWN.
        val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return "MOBILE"
        return when (activeNetworkInfo.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
            TelephonyManager.NETWORK_TYPE_LTE -> "4G"
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            else -> "UNKNOWN"
        }
    }


}
