/*
 * Shows a full-screen WebView on a black background with a loading overlay, set up from intent
 * extras. onCreate reads "isIntGame" and builds the view, which must come before webHelper is
 * first used. setupData then initializes the web view and either passes the url to handleJsMessage
 * or loads it. When isIntGame is set, the lifecycle callbacks write OneSignalManager.clickType: 1
 * on create, 0 on pause, 2 on restart, and 3 on resume if it is still 0.
 */
package android.app.content.ad

import analytics.AdjustHelper
import android.app.content.helper.OneSignalManager
import android.app.content.widget.LoadingLayout
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.device.SystemUtils
import keyboard.KeyboardFitter
import AppLog.Logger

open class ShowAdPage : FragmentActivity() {
    private lateinit var webView : WebView
    private val TAG = "ShowAdPage"
    /**
     * The lazy helper captures webView when it is first used, so that first use must come after
     * getView assigns webView.
     */
    val webHelper by lazy { AdWebHelper(this,webView) }
    private var isIntGame = false
    private var fitsKeyboard: KeyboardFitter? = null

    private fun setupData(isIntGame: Boolean) {
        if (fitsKeyboard == null){
            fitsKeyboard = KeyboardFitter(this, webView)
        }
        fitsKeyboard?.start()
        val isThirdGame = intent.getBooleanExtra("isThirdGame", false)
        val url = intent.getStringExtra("url") ?: ""
        Logger.debug("setupData url: $url,isIntGame=$isIntGame,isThirdGame=$isThirdGame")
        // The update check only runs for the isIntGame case, and it runs before the web view is
        // initialized.
        if (isIntGame) {
            if (webHelper.needUpdate(this)) {
                webHelper.showUpdateDialog()
            }
        }
        webHelper.initWebView()
        if (isThirdGame) {
            webHelper.handleJsMessage(url)
        } else {
            // The load is handed to AdjustHelper.whenInitialized instead of running directly,
            // while third-party pages go straight to handleJsMessage.
            AdjustHelper.whenInitialized {
                webHelper.loadUrl(url)
            }
        }
    }

    private fun getView(): View {
        val rootLayout = FrameLayout(this)
        rootLayout.setBackgroundColor(Color.BLACK)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        webView = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        webView.layoutParams = layoutParams
        rootLayout.addView(webView)

        val loadingLayout = LoadingLayout(this)
        loadingLayout.layoutParams = layoutParams
        rootLayout.addView(loadingLayout)
        // This is the first access to webHelper, so the helper is created here with the webView
        // assigned above.
        webHelper.loadingLayout = loadingLayout

        return rootLayout
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // When isIntGame is set, back presses are swallowed and the page stays open.
        if (!isIntGame) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is read before super.onCreate so that every later step sees it.
        isIntGame = intent.getBooleanExtra("isIntGame", false)
        Logger.info(TAG, "onCreate: [OneSignal]=$isIntGame")
        super.onCreate(savedInstanceState)
        setContentView(getView())
        if (isIntGame) {
            OneSignalManager.clickType = 1
        }
        webHelper.isIntGame = isIntGame
        setupData(isIntGame)
    }

    override fun onDestroy() {
        Logger.info("onDestroy: ")
        super.onDestroy()
        fitsKeyboard?.release()
        // If onCreate failed before getView ran, webView was never assigned, and touching it here
        // would throw.
        if (this::webView.isInitialized) {
            webView.destroy()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.info(TAG, "onNewIntent: ")
    }

    override fun onPause() {
        super.onPause()
        Logger.info(TAG, "onPause: [OneSignal]")
        if (isIntGame) {
            OneSignalManager.clickType = 0
        }
    }

    override fun onRestart() {
        super.onRestart()
        Logger.info(TAG, "onRestart: [OneSignal]")
        if (isIntGame) {
            OneSignalManager.clickType = 2
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.info(TAG, "onResume: [OneSignal] isIntGame=$isIntGame,clickType=${OneSignalManager.clickType}")
        if (isIntGame) {
            OneSignalManager.apply {
                // A pause leaves 0. If the activity is stopped, onRestart sets 2 first and the
                // value stays 2. If it only paused without stopping, 0 becomes 3.
                if (clickType == 0) {
                    clickType = 3
                }
            }
            SystemUtils.applyScreenConfig(this, null)
            webHelper.sendCloseEvent()
        }
    }

    override fun onStop() {
        super.onStop()
        Logger.info(TAG, "onStop: [OneSignal]")
    }
}
