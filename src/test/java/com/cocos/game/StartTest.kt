/*
 * Runs the start screen against the local backend and checks where it sends the user. The cases
 * are the first reachable gate_conf domain with its skin, a cached URL that answers, a spare
 * domain after a failed gate_conf, and a diagnostic report when every domain fails. StartScenario
 * gives each scenario a fresh backend and a launch helper that returns the intent for the game
 * page.
 */
package com.cocos.game

import android.app.content.ad.ShowAdPage
import android.app.content.utils.ext.config
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import standin.Device

/**
 * The app keeps its login state for the process, so each start scenario runs in a class (a JVM) of
 * its own.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StartScenario {
    /**
     * Each subclass instance starts the backend before its test, and stop shuts it down
     * afterwards.
     */
    protected val backend = BackendStandIn().start()

    @After
    fun stop() = backend.stop()

    /** launches the start screen and returns the intent of the game page it opens, or null */
    protected fun launch(): Intent? {
        Device.prepare()
        val start = Robolectric.buildActivity(StartActivity::class.java).setup()
        assertTrue(start.get().findViewById<android.view.View>(R.id.logo)!!.isShown)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Idles until either an activity has been started or the backend has received a report;
        // peek leaves the intent queued for nextStartedActivity, which gives null when no activity
        // was started.
        Device.idleUntil { app.peekNextStartedActivity() != null || backend.reports.isNotEmpty() }
        return app.nextStartedActivity
    }
}

class StartTest : StartScenario() {
    @Test
    fun startFindsTheFirstReachableDomainAndOpensTheGame() {
        val intent = launch()!!
        assertEquals(ShowAdPage::class.java.name, intent.component!!.className)
        // the down domain is skipped; the skin of gate_conf is appended
        assertEquals("https://game.standin.test/game/?skin=skin-r5-2", intent.getStringExtra("url"))
        assertEquals("https://game.standin.test/game/?skin=skin-r5-2", config.getString("SP_GAME_URL"))
        // The domain list is stored comma-joined in gate_conf order, including the down domain.
        assertEquals("https://down.standin.test:9/game/,https://game.standin.test/game/", config.getString("SP_GAME_DOMAINS"))
        assertEquals(1, backend.gateHosts.size)
        assertTrue(backend.refusedSignatures.isEmpty())

        val page = Robolectric.buildActivity(ShowAdPage::class.java, intent).setup()
        val webView = shadowOf(page.get().webHelper.webView)
        Device.idleUntil { webView.lastLoadedUrl != null }
        // jsb=android.post is joined with & because the URL already carries a query.
        assertEquals("https://game.standin.test/game/?skin=skin-r5-2&jsb=android.post", webView.lastLoadedUrl)
    }
}

class StartCachedUrlTest : StartScenario() {
    @Test
    fun aCachedUrlThatAnswersSkipsTheDispatcher() {
        val cached = "https://game.standin.test/game/?skin=cached"
        config.putString("SP_GAME_URL", cached)
        assertEquals(cached, launch()!!.getStringExtra("url"))
        assertTrue(backend.gateHosts.isEmpty())
    }
}

class StartSpareDomainTest : StartScenario() {
    @Test
    fun aFailedGateConfSwitchesToASpareDomain() {
        // The first gate_conf answer is a 503; the second request must come with a different Host
        // header and succeed.
        backend.gateFailures = 1
        assertEquals("https://game.standin.test/game/?skin=skin-r5-2", launch()!!.getStringExtra("url"))
        assertEquals(2, backend.gateHosts.size)
        assertNotEquals(backend.gateHosts[0], backend.gateHosts[1])
    }
}

class StartAllDomainsFailTest : StartScenario() {
    @Test
    fun whenEveryDomainFailsTheStartStaysAndReportsIt() {
        backend.gateFailures = 100
        assertEquals(null, launch())
        // A gateFailures value of 100 keeps every gate_conf answer a 503, and three distinct Host
        // headers must have been tried.
        assertEquals(3, backend.gateHosts.toSet().size)
        val report = backend.reports.single()
        // The single report is typed Shell_Voucher_Failed in its query and carries the network
        // diagnostic text in its body.
        assertEquals("Shell_Voucher_Failed", report.query["type"])
        assertTrue(report.body.getString("text").contains("Network Diagnostic Report"))
    }
}
