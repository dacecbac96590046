/*
 * Checks what DeviceUtils, StorageInfo, IntSdkInfo, AppInfo and NetworkUtils read from a
 * Robolectric device after Device.prepare(). Inputs are set through reflection, shadows, Settings,
 * config and a fake content provider. The tests then check both the returned values and what gets
 * cached in config. The network test changes state in steps, first capabilities, then going
 * offline, then DNS, so each assertion sees every change made before it.
 */
package app.device

import analytics.AdjustHelper
import android.app.content.utils.ext.config
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.VibratorManager
import android.provider.Settings
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import standin.Device

/** Google services' id provider, as a device with them has */
class GservicesProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query, whatever its arguments, returns one row with android_id set to 255, which gsfId
     * then reads.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf("key", "value")).apply { addRow(arrayOf("android_id", "255")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    @Before
    fun prepare() = Device.prepare()

    @Test
    fun theShellIdIsStoredOnceAndAZeroAdIdFallsBackToTheAndroidId() {
        // googleAdId is not public, so it is written by reflection on the AdjustHelper object
        // instance.
        AdjustHelper::class.java.getDeclaredField("googleAdId").apply { isAccessible = true }
            .set(AdjustHelper, "00000000-0000-0000-0000-000000000000")
        assertEquals("a1b2c3d4e5f60708", DeviceUtils.getShellDeviceId())
        // Changing ANDROID_ID afterwards leaves the shell id as it was, so the id is stored after
        // the first read rather than computed again.
        Settings.Secure.putString(Device.context.contentResolver, Settings.Secure.ANDROID_ID, "ffff")
        assertEquals("a1b2c3d4e5f60708", DeviceUtils.getShellDeviceId())
        AdjustHelper::class.java.getDeclaredField("googleAdId").apply { isAccessible = true }
            .set(AdjustHelper, "38400000-8cf0-11bd-b23e-10b96e40000d")
        // Once a different ad id is set, getCocosDeviceId returns it unchanged.
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", DeviceUtils.getCocosDeviceId())
    }

    @Test
    fun deviceInfoIsBuiltOnceAndCached() {
        // Registers StatFs values for the data directory, with 1000 blocks in total, 400 free and
        // 300 available, for the storage info read below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300)
        val info = JSONObject(DeviceUtils.deviceInfo)
        assertEquals("Android", info.getString("platform"))
        assertEquals("R5", info.getString("type"))
        assertTrue(info.getJSONObject("memoryInfo").has("DeviceTotalMem"))
        val storage = JSONObject(StorageInfo.storageInfo)
        // used is derived as total minus available, not total minus free.
        assertEquals(storage.getLong("total") - storage.getLong("available"), storage.getLong("used"))
        // Building the info also writes it to config under Device_ALL_Info, and the memory info
        // under Device_Mem_Info.
        assertEquals(info.toString(), config.getString("Device_ALL_Info"))
        assertEquals(DeviceUtils.memInfo, config.getString("Device_Mem_Info"))
        assertEquals(Runtime.getRuntime().availableProcessors(), JSONObject(DeviceUtils.cpuInfo).getInt("cpuNumber"))
    }

    @Test
    fun theGsfIdIsTheHexOfGoogleServicesId() {
        // Without a Google services provider the id is an empty string. Once the provider answers
        // 255, the id is its hex form, ff.
        assertEquals("", DeviceUtils.gsfId)
        Robolectric.setupContentProvider(GservicesProvider::class.java, "com.google.android.gsf.gservices")
        assertEquals("ff", DeviceUtils.gsfId)
    }

    @Test
    fun vibrationKeepsPatternValuesFrom0To255() {
        val vibrator = shadowOf(Device.context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        DeviceUtils.vibratePattern("100,300,50,-1,x")
        // -1 and 300 are dropped; a value that is no number reads as 0
        assertArrayEquals(longArrayOf(100, 50, 0), vibrator.pattern)
        // Continuous vibration passes the duration straight through as milliseconds.
        DeviceUtils.vibrateContinuously(500)
        assertEquals(500L, vibrator.milliseconds)
    }

    @Test
    fun sdkInfoReadsTheStoredVersionAndUser() {
        // With no frame version stored, intVersion reports 2.0.0, and storing one under
        // cocosFrameVersionKey replaces it.
        assertEquals("2.0.0", IntSdkInfo.intVersion)
        config.putString(IntSdkInfo.commonUserIdKey, "u-42")
        // The account id is read from config under commonUserIdKey.
        assertEquals("u-42", IntSdkInfo.getTdAccountId())
        config.putString(IntSdkInfo.cocosFrameVersionKey, "1.0.0")
        assertEquals("1.0.0", IntSdkInfo.intVersion)
        // PK is not a region of the old frame, so the id keeps no prefix
        assertEquals("u-42", IntSdkInfo.getTdAccountId())
    }

    @Test
    fun appInfoReadsTheManifest() {
        assertEquals("pk", AppInfo.getMetaData("APP_BRAND"))
        // A missing meta-data key comes back as the string null, not as a null reference.
        assertEquals("null", AppInfo.getMetaData("NO_SUCH_KEY"))
        assertEquals("1.0.0", AppInfo.getVersionName())
        assertEquals(1, AppInfo.getVersionCode())
        assertEquals("Game", AppInfo.getAppName())
        assertTrue(AppInfo.isMainProcess(Device.context))
    }

    @Test
    fun theNetworkStateTellsConnectionTypeAndVpn() {
        // The prepared device starts online on Wi-Fi, so the state also carries a wifiRssi field.
        val online = JSONObject(NetworkUtils.getNetworkState())
        assertTrue(online.getBoolean("isNetConnected"))
        assertEquals("WIFI", online.getString("networkType"))
        assertTrue(online.has("wifiRssi"))

        val cm = Device.context.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(vpn).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(vpn).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // With the active network marked as a VPN that has internet and is validated, isOpenVpn
        // reads true.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        assertTrue(JSONObject(NetworkUtils.getNetworkState()).getBoolean("isOpenVpn"))

        Device.setOnline(false)
        // Once offline, networkType reads NONE and isConnected returns false.
        assertEquals("NONE", JSONObject(NetworkUtils.getNetworkState()).getString("networkType"))
        assertEquals(false, NetworkUtils.isConnected())

        val link = LinkProperties()
        link.addDnsServer(InetAddress.getByName("127.0.0.1"))
        // DNS servers are read from the active network's link properties, even after going
        // offline.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
        assertEquals("127.0.0.1", NetworkUtils.getDnsServers())
    }

    @Test
    fun theDomainNameComesFromEachUrlForm() {
        assertEquals("example.com", NetworkUtils.getDomainName("https://example.com/a?b=1"))
        assertEquals("example.com", NetworkUtils.getDomainName("example.com"))
        assertEquals("example.com", NetworkUtils.getDomainName("user@example.com:8080"))
        assertEquals("example.com", NetworkUtils.getDomainName("example.com/path"))
        assertEquals("example.com", NetworkUtils.getDomainName("www.example.com/a b"))
        assertNull(NetworkUtils.getDomainName("http://"))
        assertNull(NetworkUtils.getDomainName("no domain"))
    }
}
