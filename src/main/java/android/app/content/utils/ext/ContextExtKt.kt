/*
 * Context extensions that open outside screens: the in-app web page, app store listings, deep
 * links, the browser and share targets. Launching from a non-Activity needs
 * FLAG_ACTIVITY_NEW_TASK, so openUrlInWebView adds it only for non-Activity receivers and the
 * others always set it. Failures fall down a chain: gotoOtherApp to openBrowser, openBrowser to
 * openUrlInWebView, and a failed WhatsApp share to openAppStore, which tries three store intents
 * in turn. openBrowser reports each failure to both EventTracker and reportEvent.
 */
package android.app.content.utils.ext

import analytics.EventTracker
import android.app.Activity
import android.app.content.ad.ThirdWebPage
import android.content.Context
import android.content.Intent
import android.net.Uri
import files.getFileUri
import java.io.File
import logger.LogUtils
import org.json.JSONObject
import stats.reportEvent

internal fun Context.openUrlInWebView(url: String) {
    LogUtils.d("ContextExt", "openUrlByWebView: $url")
    // If launching ThirdWebPage throws, the url goes to the intent from createFallbackWebIntent
    // instead; a failure there is not caught.
    try {
        val intent = Intent(this, ThirdWebPage::class.java)
        if (this !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        intent.putExtra("url", url)
        startActivity(intent)
    } catch (e: Exception) {
        LogUtils.e("ContextExt", "openUrlByWebView: error", e)
        val intent = createFallbackWebIntent()
        if (this !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        intent.putExtra("url", url)
        startActivity(intent)
    }
}

/**
 * 直接给GooglePlay发起请求
 *
 * @param packageName 应用包名
 * @param isGPlay     是否指定发送给GooglePlay
 */
internal fun Context.openPlayStore(packageName: String, isGPlay: Boolean): Boolean {
    // True once startActivity accepts the intent, false on any exception; isGPlay pins the intent
    // to the com.android.vending package.
    try {
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (isGPlay) intent.setPackage("com.android.vending")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        return true
    } catch (ex: Exception) {
        return false
    }
}

//直接发送到Google play market 应用市场
internal fun Context.openMarket(packageName: String): Boolean {
    try {
        val uri = Uri.parse("market://details?id=$packageName")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        return true
    } catch (ex: Exception) {
        return false
    }
}

//依次尝试通过GooglePlay、应用市场打开应用详情页
internal fun Context.openAppStore(packageName: String): Boolean {
    // Stops at the first success: pinned Play Store link, then the https link to any handler, then
    // the market scheme; false only if all three fail.
    var result = openPlayStore(packageName, true)
    if (!result) result = openPlayStore(packageName, false)
    if (!result) result = openMarket(packageName)
    return result
}

internal fun Context.gotoOtherApp(link: String?, backupLink: String?) {
    try {
        // A null link opens nothing and skips the fallback; a null backupLink becomes empty, which
        // openBrowser only reports as a failure.
        link?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    } catch (e: Exception) {
        LogUtils.e("ContextExt",
            "gotoOtherApp: ",
            e)
        openBrowser(backupLink ?: "")
    }
}


internal fun Context.shareToWhatsApp(shareTextPosition: Int, text: String, file: File, packageName: String) {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share")
    // With an existing file, shareTextPosition 0 sends text only, 2 sends image and text, and any
    // other value sends the image alone; without the file, text only.
    if (file.exists() && shareTextPosition != 0) {
        val fileUri =
            getFileUri(file)
        sendIntent.type = "image/*"
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (shareTextPosition == 2) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text)
        }
    } else {
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
    }
    sendIntent.setPackage(packageName)
    sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    // A missing target app makes the launch throw, so the user is sent to its store listing.
    try {
        startActivity(sendIntent)
    } catch (e: Exception) {
        LogUtils.logError("shareToWhatsApp: unused", e)
        openAppStore(packageName)
    }
}

internal fun Context.openBrowser(url: String) {
    val param = JSONObject()
    param.put("url", url)
    // Empty urls are reported as failures and nothing opens, not even the web view.
    if (url.isEmpty()) {
        LogUtils.d("ContextExt", "openBrowser: Open the Url is empty?")
        param.put("failed_msg", "Open the Url is empty?")
        EventTracker.Companion.track(
            "ta_app_openBrowser_Failed",
            param
        )
        reportEvent("App_OpenBrowser_Failed","Open the Url is empty?")
        return
    }
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        //只要是从非 Activity 中执行包含 startActivity(intent) 的代码的时候，都只能将 Intent 加上这个方法。否则会奔溃
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Checks that some browsable handler exists before launching; if none does, the url opens
        // in the in-app page instead.
        val resolveInfo = intent.resolveActivity(packageManager)
        LogUtils.d("ContextExt", "openBrowser: ${resolveInfo?.packageName}")
        if (resolveInfo != null) {
            startActivity(intent)
            LogUtils.d("ContextExt", "openBrowser: succeed.")
        } else {
            LogUtils.d("ContextExt", "openBrowser: There is no browser available to open the url.")
            param.put("failed_msg", "There is no browser available to open the url.")
            reportEvent("App_OpenBrowser_Failed","There is no browser available to open the url.")
            EventTracker.Companion.track(
                "ta_app_openBrowser_Failed",
                param
            )
            openUrlInWebView(url)
        }
    }catch (e: Exception) {
        // Parse or launch errors are reported with their message and fall back to the in-app page
        // too.
        e.printStackTrace()
        LogUtils.e("ContextExt", "openBrowser: ", e)
        param.put("failed_msg", "Open Error: ${e.message}")
        reportEvent("App_OpenBrowser_Failed","Open Error: ${e.message}")
        EventTracker.Companion.track(
            "ta_app_openBrowser_Failed",
            param
        )
        openUrlInWebView(url)
    }
}

fun Context.shareText(text: String) {
    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    intent.putExtra(Intent.EXTRA_TEXT, text)
    intent.type = "text/plain"
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    // The chooser makes the user pick a target each time; exceptions here are not caught.
    startActivity(Intent.createChooser(intent, "Choose App"))
}
