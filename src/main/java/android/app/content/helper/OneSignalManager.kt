/*
 * Connects the OneSignal push SDK to the app: it picks an app ID, initializes the SDK once per app
 * ID, registers listeners, links the OneSignal user to the account ID with level and recharge
 * tags, and passes notification clicks on to analytics and the JS bridge. `preInit`, `init` and
 * `openPush` all lead to `init`, which runs initialization, then listener registration, then
 * `setup`. A click goes from the click listener into `clickFlow`. The collector in the `init`
 * block waits until `openPush` has set `permissionState`, then reports the click and hands it to
 * `sendMessage`.
 */
package android.app.content.helper

import analytics.ThinkingDataManager
import android.app.content.utils.ext.config
import android.app.content.utils.ext.getJsonString
import android.app.content.utils.ext.ioScope
import android.app.content.utils.ext.mainScope
import android.app.content.utils.ext.toInt
import android.app.content.utils.ext.toLong
import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import app.bridge.WebBridge
import app.device.IntSdkInfo
import app.game.GameManager
import AppLog.Logger
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.IPermissionObserver
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationWillDisplayEvent
import com.onesignal.notifications.internal.common.NotificationHelper
import com.onesignal.user.state.IUserStateObserver
import com.onesignal.user.state.UserChangedState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import org.json.JSONObject

object OneSignalManager {
    private val tag = OneSignalManager::class.java.simpleName

    /**
     * Holds the app ID of the last `initWithContext` call, so `init` can skip a repeat call with
     * the same ID.
     */
    private var currentAppId = ""
    /**
     * Added as `click_type` to every forwarded click; when it is 1, each click also calls
     * `GameManager.setCount(1)`.
     */
    var clickType = 1
    /**
     * While this is null, `sendMessage` still waits its second but evaluates nothing.
     */
    var jsBridge: WebBridge? = null
    /**
     * Set only after all four registrations return without an exception, so later calls to
     * `initNotificationListener` do not add the listeners a second time.
     */
    private var listenersRegistered = false

    /* 接收点击推送通知数据 的 SharedFlow*/
    val clickFlow = MutableSharedFlow<JSONObject>(extraBufferCapacity = 100)
    /**
     * Starts false; only `openPush` sets it to true, and until then the collector drops every
     * click.
     */
    val permissionState = MutableStateFlow(false)

    init {

        // 点击数据去抖后，仅在 permissionState 为 true 时上报并转发给 JS
        ioScope.launch {
            // `debounce` keeps only the last click of a burst that ends with one quiet second.
            // `combine` pairs that click with the latest permission value, so a click that arrives
            // while the value is false is dropped by the filter but still delivered once the value
            // turns true.
            clickFlow
                .debounce(1000L)
                .combine(permissionState) { data, state -> Pair(data, state) }
                .filter { it.second }
                .map { it.first }
                .collect { trackData ->
                    trackData.put("click_type", clickType)
                    // The same `JSONObject` that was emitted is changed in place by the `put`
                    // above.
                    Logger.warn(tag, "[OneSignal] Notification Debounced: $trackData")
                    ThinkingDataManager.sendThinkingDataEvent("push_message_click", trackData)
                    sendMessage(trackData.toString())
                }
        }
    }


    /**
     * Any exception from reading `OneSignal.isInitialized` counts as not initialized, so callers
     * simply skip their work.
     */
    private fun isOneSignalInitialized(): Boolean = try {
        OneSignal.isInitialized
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /**
     * Returns the OneSignal app ID: the one stored in the config first, otherwise a test or a
     * release app ID depending on whether `GameManager.isDebugMode` is true or false.
     */
    private fun resolveAppId(): String {
        // 优先使用配置中的appId
        val configAppId = config.getString("COCOS_ONESINGAL_APPID")
        // An ID stored by `openPush` takes priority over both JSON entries.
        if (configAppId.isNotEmpty()) return configAppId

        // 如果是debug模式，使用test_app_id
        if (GameManager.isDebugMode) {
            val testId = getJsonString("onesignal", "appid_test")
            return testId.ifEmpty { "YOUR_ONESIGNAL_TEST_APP_ID" }
        }

        // 如果是release模式，使用release_app_id
        val releaseId = getJsonString("onesignal", "appid_release")
        return releaseId.ifEmpty { "YOUR_ONESIGNAL_RELEASE_APP_ID" }
    }

    /**
     * This function enables OneSignal push: it initializes OneSignal if necessary, saves the
     * app ID to local storage, requests the notification permission and sets `permissionState` to true.
     * 
     * @param activity The `activity` parameter is an instance of the `FragmentActivity` class. It
     * represents the current activity or screen in your app where this code is being executed.
     * @param appid The `appid` parameter is a string that represents the app ID for the OneSignal push
     * notification service. It is used to initialize the OneSignal SDK and is stored when not empty.
     */
    fun openPush(activity: FragmentActivity, appid: String) {
        Logger.info(
            tag,
            "[OneSignal] openOneSignalPush: appid=$appid,currentAppId=$currentAppId"
        )
        // 确保已经初始化
        if (!isOneSignalInitialized()) {
            // Runs only on the first start; if OneSignal is already running under another ID, the
            // new ID is only stored and is used by `resolveAppId` on the next `init`.
            init(activity, appid)
        }
        // 将appid存入本地
        if (appid.isNotEmpty()) {
            config.putString("COCOS_ONESINGAL_APPID", appid)
        }

        showPrompt()
        // Set whatever the user answers to the prompt; this is what lets queued clicks through.
        permissionState.value = true
    }

    fun buildBaseTags(): MutableMap<String, String> {
        val result = mutableMapOf<String, String>()
        try {
            val userId = IntSdkInfo.userId
            // Every key includes the user ID, so one user's values never mix with another's.
            val curMonthLevel = config.getString("_int_${userId}_cur_month_lv", "").toInt()
            val lastMonthLevel = config.getString("_int_${userId}_last_month_lv", "").toInt()
            // Integer division: a stored 25999 becomes the tag "25".
            val recharge = config.getString("_int_${userId}_latest_recharge", "").toLong() / 1000
            result.put("cur_level", curMonthLevel.toString())
            result.put("last_level", lastMonthLevel.toString())
            result.put("recharge", recharge.toString())
        } catch (e: Exception) {
            Logger.errorWithThrowable(tag, "[OneSignal] buildBaseTags: ", e)
        }
        // If any read throws, the entries added before the failure are still returned.
        return result
    }


    fun initNotificationListener() {
        Logger.info(tag, "[OneSignal] initNotificationListener: $listenersRegistered")
        if (listenersRegistered) return
        try {
            OneSignal.Notifications.addClickListener(object : INotificationClickListener {
                override fun onClick(event: INotificationClickEvent) {
                    val notificationId = event.notification.notificationId
                    val trackData = event.notification.additionalData
                    Logger.warn(
                        tag,
                        "[OneSignal] Notification onClick: notificationId=$notificationId, data=$trackData"
                    )
                    // Runs on the SDK callback thread at once, before the click goes through the
                    // debounce.
                    if (clickType == 1)  GameManager.setCount(1)
                    // `emit` suspends, so it runs in a coroutine; with a buffer of 100 it returns
                    // at once unless that many clicks are still waiting.
                    ioScope.launch {
                        val json = JSONObject()
                        json.put("click_data", trackData)
                        clickFlow.emit(json)
                    }
                }
            })
            OneSignal.Notifications.addForegroundLifecycleListener(object :
                INotificationLifecycleListener {
                override fun onWillDisplay(event: INotificationWillDisplayEvent) {
                    val notificationId = event.notification.notificationId
                    val trackData = event.notification.additionalData
                    Logger.warn(
                        tag,
                        "[OneSignal] Notification onWillDisplay: notificationId=$notificationId, data=$trackData"
                    )
                }
            })

            OneSignal.User.addObserver(object : IUserStateObserver {
                override fun onUserStateChange(state: UserChangedState) {
                    Logger.warn(
                        tag,
                        "[OneSignal] onUserStateChange: ${state.toJSONObject()}"
                    )
                }
            })

            OneSignal.Notifications.addPermissionObserver(object : IPermissionObserver {
                override fun onNotificationPermissionChange(permission: Boolean) {
                    Logger.warn(
                        tag,
                        "[OneSignal] onNotificationPermissionChange: $permission"
                    )
                }
            })
            // Reached only when no registration above threw.
            listenersRegistered = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun setup() {
        val isInit = isOneSignalInitialized()
        Logger.warn(tag, "[OneSignal] setup: isInited=$isInit")

        // Nothing that touches OneSignal.User runs before initialization.
        if (!isInit) return
        // The account ID becomes the OneSignal external ID, which ties the device's subscription
        // to this account.
        val tdAccountId = IntSdkInfo.getTdAccountId()

        Logger.debug(tag, "[OneSignal] userId: ${OneSignal.User.pushSubscription.id}")
        Logger.warn(
            tag,
            "[OneSignal] Set external user id: $tdAccountId, Current externalId=${OneSignal.User.externalId}"
        )
        // Example: if the external ID is "A" and the account ID is "B", the tags are removed, the
        // user logs out, then logs in as "B" and gets fresh tags.
        if (OneSignal.User.externalId != null && OneSignal.User.externalId != tdAccountId) {
            Logger.info(tag, "setup:  clearTags()& OneSignal.logout()")
            clearTags()
            OneSignal.logout()
        }
        // An empty account ID removes the tags and logs the user out; if an older ID differed,
        // this happens a second time.
        if (!TextUtils.isEmpty(tdAccountId)) {
            OneSignal.login(tdAccountId)
            sendTags()
        } else {
            clearTags()
            OneSignal.logout()
        }
    }


    /**
     * This function passes the notification click data to the JS side through
     * `Listener.send('NOTIFICATION_CLICK_MSG', ...)` after a delay of one second, if OneSignal is
     * initialized and the data is not empty.
     *
     * @param trackData The `trackData` parameter is the JSON string of the clicked notification data.
     */
    fun sendMessage(trackData: String) {
        Logger.info(tag, "[OneSignal] sendMsg")
        if (!isOneSignalInitialized() || trackData.isEmpty()) {
            Logger.info(tag, "[OneSignal] sendMsg: OneSignal not initialized or trackData is empty")
            return
        }

        ioScope.launch {
            // 延时 1 秒后再通知 JS 端
            delay(1000)
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled; for example `it's` becomes `it\'s` inside the single-quoted JS argument.
            val jsString = "Listener.send('NOTIFICATION_CLICK_MSG', '%s');".format(
                trackData.replace("\\", "\\\\").replace("'", "\\'")
            )
            jsBridge?.evaluate(jsString)
        }
    }

    fun showPrompt() {
        val isInit = isOneSignalInitialized()
        if (!isInit) {
            Logger.warn(tag, "[OneSignal] not init, could not showPrompt")
            return
        }
        Logger.warn(tag, "[OneSignal] showPrompt isInited=$isInit,permission=${OneSignal.Notifications.permission}")
        // The permission request is launched on the main scope.
        mainScope.launch {
            OneSignal.Notifications.requestPermission(true)
        }
    }

    fun clearTags() {
        // Only the three keys written by `buildBaseTags`; any other tags on the user are kept.
        val tags = listOf("recharge", "cur_level", "last_level")
        val user = OneSignal.User
        user.removeTags(tags)
    }

    fun sendTags() {
        val tags = buildBaseTags()
        Logger.warn(tag, "[OneSignal] send tags json: $tags")
        val user = OneSignal.User
        // Sends whatever `buildBaseTags` returned, which may be a partial or empty map if reading
        // the config failed.
        user.addTags(tags)
    }

    fun preInit(context: Context) {
        Logger.warn(tag, "[OneSignal] preInit ")
        // OneSignal starts early only when system notifications are already enabled; otherwise it
        // waits for `openPush`.
        val enabled = NotificationHelper.areNotificationsEnabled(context)
        if (enabled) {
            Logger.warn(tag, "[OneSignal] preInit start~")
            // The app ID is left empty, so `resolveAppId` picks it.
            init(context)
        }
    }

    fun init(context: Context, appid: String = "") {
        val isInit = isOneSignalInitialized()
        val targetId = if (appid.isEmpty()) resolveAppId() else appid
        Logger.warn(tag, "[OneSignal] init with appId: $targetId,isInited=$isInit")

        if (targetId.isEmpty()) return
        // If OneSignal is already running with a different ID, it is initialized again with the
        // new one.
        if (isInit && targetId == currentAppId) return
        currentAppId = targetId
        OneSignal.Debug.logLevel = LogLevel.VERBOSE
        // Must come before the two calls below, because `setup` does nothing while OneSignal is
        // not initialized.
        OneSignal.initWithContext(context, targetId)
        initNotificationListener()
        setup()
    }

}
