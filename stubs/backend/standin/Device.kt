/*
 * STAND-IN for a device's facts in the Robolectric host (see README): an Android id, the
 * install-time permissions, the main process's name, an active validated network, Android's own
 * HttpURLConnection instead of the JDK's, and the DoH resolver settings pointed at this machine.
 */
package standin

import android.Manifest
import android.app.Application
import android.app.content.utils.ext.config
import android.content.Context
import app.device.DnsResolver
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import java.net.URL
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Facts a real device has that Robolectric leaves empty: an Android id, the install-time
 * permissions, the process name, and an active validated network.
 */
object Device {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun prepare(online: Boolean = true) {
        useAndroidUrlConnections()
        // the DoH resolvers are settings; here they point at this machine (the backend stand-in)
        config.putString(DnsResolver.DOH_URL_KEY, "https://localhost/dns-query")
        config.putString(DnsResolver.ALI_URL_KEY, "https://localhost/resolve")
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        // a device grants the manifest's install-time permissions; Robolectric grants none
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE
        )
        // a device's main process is named after the package; WorkManager schedules only there
        context.applicationInfo.processName = context.packageName
        setOnline(online)
    }

    fun setOnline(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private var urlHandlersSet = false

    /**
     * A device's HttpURLConnection is Android's own (okhttp inside android-all), not the JDK's.
     */
    fun useAndroidUrlConnections() {
        if (urlHandlersSet) return
        urlHandlersSet = true
        URL.setURLStreamHandlerFactory { protocol ->
            when (protocol) {
                "http" -> com.android.okhttp.HttpHandler()
                "https" -> com.android.okhttp.HttpsHandler()
                else -> null
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time.
     */
    fun idleUntil(timeoutMs: Long = 20000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}
