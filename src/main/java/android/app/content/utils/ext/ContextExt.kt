/*
 * Context extensions that launch share sheets, store pages, browsers and an in-app web page, each
 * falling back to another route when starting fails. openInAppStore tries the Play Store app, then
 * any handler of the Play web link, then the market scheme. openAppByUrl falls back to
 * openBrowser. openBrowser reports each failure to ThinkingDataManager and GameManager before
 * falling back to openUrlInWebView. openUrlInWebView falls back to the activity from
 * buildAdIntent.
 */
package android.app.content.utils.ext

import AppLog.Logger
import app.files.FileUriHelper
import analytics.ThinkingDataManager
import android.app.Activity
import android.app.content.ad.ThirdWebPage
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.game.GameManager
import org.json.JSONObject
import java.io.File

fun Context.shareText(text: String) {
    // Implicit intent with chooser dialog
    val intent = Intent()
    intent.setAction(Intent.ACTION_SEND)
    intent.putExtra(Intent.EXTRA_TEXT, text)
    intent.setType("text/plain")
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    // Title of intent
    val chooser = Intent.createChooser(intent, "Choose App")
    // The chooser is what starts, so it carries NEW_TASK too.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(chooser)
}


/**
 * The || chain short-circuits, so later routes run only when an earlier startActivity threw, and
 * the result is false only if all three failed.
 */
fun Context.openInAppStore(packageName: String) = openPlayStore(packageName, true) || openPlayStore(packageName, false) || openMarket(packageName)

fun Context.openAppByUrl(url: String?, defaultUrl: String?) {
    try {
        // A null url returns silently, without trying defaultUrl.
        url ?: return
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(webIntent)
    } catch (e: Exception) {
        Logger.errorWithThrowable("ContextExt", "gotoOtherApp: ", e)
        // A null defaultUrl becomes "", which openBrowser reports as an empty-url failure and does
        // not open.
        openBrowser(defaultUrl ?: "")
    }
}


fun Context.openBrowser(url: String) {
    val eventId = "App_OpenBrowser_Failed"

    val properties = JSONObject().apply {
        put("url", url)
    }

    if (url.isEmpty()) {
        val msg = "Open the Url is empty?"
        Logger.info("ContextExt", "openBrowser: $msg")
        properties.put("failed_msg", msg)
        ThinkingDataManager.trackEvent("ta_app_openBrowser_Failed", properties)
        GameManager.reportEvent(eventId, msg)
        return
    }
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addCategory(Intent.CATEGORY_BROWSABLE)

        // If no activity resolves for a browsable VIEW intent, the url opens in the in-app web
        // page instead of throwing.
        val resolve = intent.resolveActivity(packageManager)
        Logger.info("ContextExt", "openBrowser: ${resolve?.packageName}")
        if (resolve == null) {
            val msg = "There is no browser available to open the url."
            Logger.info("ContextExt", "openBrowser: $msg")
            properties.put("failed_msg", msg)
            GameManager.reportEvent(eventId, msg)
            ThinkingDataManager.trackEvent("ta_app_openBrowser_Failed", properties)
            openUrlInWebView(url)
            return
        }
        startActivity(intent)
        Logger.info("ContextExt", "openBrowser: succeed.")
    } catch (e: Exception) {
        e.printStackTrace()

        Logger.errorWithThrowable("ContextExt", "openBrowser: ", e)

        properties.put("failed_msg", "Open Error: ${e.message}")
        GameManager.reportEvent(eventId, "Open Error: ${e.message}")
        ThinkingDataManager.trackEvent("ta_app_openBrowser_Failed", properties)
        openUrlInWebView(url)
    }
}

fun Context.openMarket(packageName: String): Boolean {
    try {
        val intent = Intent(Intent.ACTION_VIEW)
        // The market scheme is the last route in openInAppStore, tried after both Play Store
        // attempts failed.
        intent.data = Uri.parse("market://details?id=$packageName")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        return true
    } catch (e: Exception) {
        return false
    }
}

fun Context.openPlayStore(packageName: String, fromPlayStore: Boolean): Boolean {
    try {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        // When true, only the Play Store app may handle the link. When false, any app handling the
        // https link may open it, such as a browser.
        if (fromPlayStore) {
            intent.setPackage("com.android.vending") // play商店
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        return true
    } catch (e: Exception) {
        return false
    }
}

fun Context.shareToPackage(
    shareType: Int,
    text: String,
    file: File,
    packageName: String
) {
    val shareIntent = Intent()
    shareIntent.action = Intent.ACTION_SEND
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share")
    // shareType 0, or a missing file, sends text only. Type 1 sends only the image, and type 2
    // sends the image plus the text.
    if (file.exists() && shareType != 0) {
        val contentUri: Uri? = FileUriHelper.toUri(file)
        shareIntent.setType("image/*")
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (shareType == 2) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        }
    } else {
        shareIntent.setType("text/plain")
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
    }
    shareIntent.setPackage(packageName)
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(shareIntent)
    } catch (e: Exception) {
        Logger.logThrowable("shareToWhatsApp: unused", e)

        // If the target app can't take the share, the user is sent to its store page instead.
        openInAppStore(packageName)
    }
}


fun Context.openUrlInWebView(url: String) {
    Logger.info("ContextExt", "openUrlByWebView: $url")
    try {
        val myIntent = Intent(this, ThirdWebPage::class.java)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (this !is Activity) {
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        myIntent.putExtra("url", url)
        startActivity(myIntent)
    } catch (e: Exception) {
        Logger.errorWithThrowable("ContextExt", "openUrlByWebView: error", e)

        // The fallback activity receives the same "url" extra.
        val myIntent = buildAdIntent()
        if (this !is Activity) {
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        myIntent.putExtra("url", url)
        startActivity(myIntent)
    }
}
