package com.cocos.game

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.device.SystemUtils
import app.game.GameManager
import com.cocos.game.databinding.ActivityStartBinding

/**
 * The launcher: shows the start screen until a working game address is known, then opens the game.
 */
class StartActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivityStartBinding.inflate(layoutInflater).root)
        SystemUtils.setIntOpenScreen(this)
        GameManager.checkLoginState({ GameManager.enterIntGame(this) }, null)
    }
}
