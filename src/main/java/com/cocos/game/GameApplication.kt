package com.cocos.game

import android.app.Application
import android.content.pm.ApplicationInfo
import androidx.work.Configuration
import app.device.AppInfo
import app.game.GameManager

/**
 * Starts the shell: the game manager, the brand and channel, and the third-party config from the
 * manifest's meta-data. WorkManager (pending reports are resent through it) initialises on demand
 * from this app's configuration.
 */
class GameApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        GameManager.init(this, debuggable)
        GameManager.setBrandChannel(AppInfo.getMetaData("APP_BRAND"), AppInfo.getMetaData("APP_CHANNEL"))
        GameManager.applyThirdConfig(AppInfo.getMetaData("APP_THIRD_CONFIG"))
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
