package com.cocos.game

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Device

@RunWith(RobolectricTestRunner::class)
class StartSmokeTest {
    @Test
    fun starts() {
        Device.prepare()
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        println("LOGO " + controller.get().findViewById<android.view.View>(R.id.logo))
        Device.idleUntil(8000) { false }
        println("NEXT " + org.robolectric.Shadows.shadowOf(controller.get()).nextStartedActivity)
    }
}
