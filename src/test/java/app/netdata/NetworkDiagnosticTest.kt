/*
 * Builds NetworkDiagnostic reports against the local backend and checks their per-host sections,
 * as well as the guard on ping host names.
 */
package app.netdata

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import standin.Device

@RunWith(RobolectricTestRunner::class)
class NetworkDiagnosticTest {
    /**
     * JUnit creates a new instance for each test, so each test starts its own backend, on port 443
     * by default, and stops it afterwards.
     */
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.stop()

    @Test
    fun theReportHoldsTheFourSectionsForEachHost() {
        Device.prepare()
        val report = runBlocking { NetworkDiagnostic.instance.buildReport(listOf("https://game.standin.test/game/")) }
        for (part in listOf(
            "===== www.google.com =====", "===== game.standin.test =====",
            "[0] Http Information", "- game.standin.test,responseCode=404",
            "[1] DNS Information", "- System: 127.0.0.1",
            "[2] Ping Test", "[3] TLS Certificate Check", "- Subject: CN=standin.test", "Certificate is valid"
        )) {
            assertTrue(part, report.contains(part))
        }
        // the DoH resolvers know a listed name and answer NXDOMAIN for any other
        val (google, game) = report.split("===== game.standin.test =====")
        assertTrue(google, google.contains("- DoH: failed") && google.contains("- AliDNS: failed"))
        assertTrue(game, game.contains("- DoH: 127.0.0.1\n") && game.contains("- AliDNS: 127.0.0.1\n"))
        assertEquals("", runBlocking { NetworkDiagnostic.instance.buildReport(emptyList()) })
    }

    @Test
    fun pingRefusesAHostNameThatIsNotSafeForTheShell() {
        // A name with a shell separator or a leading dash is expected back in the unknown-host
        // message, with the whole name included.
        assertEquals("ping: unknown host a;reboot", NetworkDiagnostic.instance.pingHost("a;reboot"))
        assertEquals("ping: unknown host -f", NetworkDiagnostic.instance.pingHost("-f"))
    }
}
