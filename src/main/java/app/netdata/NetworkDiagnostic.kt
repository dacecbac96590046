package app.netdata

import AppLog.Logger
import app.device.DnsResolver
import app.device.NetworkUtils
import app.device.ShellExecutor
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import voucher.VoucherDomainRepository

class NetworkDiagnostic {

    companion object {
        private const val TAG = "NetworkDiagnostic"

        /**
         * One shared instance, created on first access; synchronized lazy gives concurrent first
         * callers the same object.
         */
        val instance: NetworkDiagnostic by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetworkDiagnostic() }
    }


    private suspend fun probeHeadRequest(host: String): String {
        return withContext(Dispatchers.IO) {
            try {
                val url = if (host.startsWith("http")) host else "https://$host"
                // Taken before the connection opens, so cost covers connecting plus waiting for
                // the response code read below.
                val time = System.currentTimeMillis()
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                "$host,responseCode=${connection.responseCode},cost=${System.currentTimeMillis() - time}"
                    .also { connection.disconnect() }
            } catch (e: IOException) {
                // On failure the line reads "host=message" instead of a code and cost.
                e.printStackTrace()
                "$host=${e.message}"
            }
        }
    }


    private suspend fun checkTlsCertificate(host: String, sb: StringBuilder) {
        withContext(Dispatchers.IO) {
            try {
                val url = URL(host)
                val connection = url.openConnection() as HttpsURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()
                val certs = connection.serverCertificates
                // Only the first certificate in the returned chain is inspected.
                if (certs.isNotEmpty() && certs[0] is X509Certificate) {
                    val cert = certs[0] as X509Certificate
                    sb.append("- Issuer: ${cert.issuerDN.name}\n")
                    sb.append("- Subject: ${cert.subjectDN.name}\n")
                    try {
                        // Throws when the current time falls outside notBefore..notAfter; both
                        // branches print the dates and differ only in the status line.
                        cert.checkValidity() // Check if valid now
                        sb.append("- Valid From: ${cert.notBefore}\n")
                        sb.append("- Valid Until: ${cert.notAfter}\n")
                        sb.append("- Status: ✅ Certificate is valid\n")
                    } catch (e: Exception) {
                        sb.append("- Valid From: ${cert.notBefore}\n")
                        sb.append("- Valid Until: ${cert.notAfter}\n")
                        sb.append("- Status: ❌ Certificate is NOT valid: ${e.message}\n")
                        Logger.warnWithThrowable(TAG, "Certificate validation error", e)
                    }
                } else {
                    sb.append("- Could not retrieve TLS certificate information.\n")
                }
                connection.disconnect()
            } catch (e: Exception) {
                // Errors are written into the report instead of being rethrown, so the host's
                // section still completes.
                Logger.errorWithThrowable(TAG, "Error fetching TLS certificate for $host", e)
                sb.append("- Error fetching TLS certificate: ${e.message}\n")
            }
        }
    }


    private suspend fun diagnoseHost(domain: String?): String {
        val sb = java.lang.StringBuilder()
        // A null domain, as when getDomainName yields none, adds nothing to the report.
        if (domain == null) {
            return ""
        }
        sb.append("\n")
        sb.append("===== $domain =====")
        sb.append("\n")
        sb.append("[0] Http Information")
        sb.append("\n")
        sb.append("- " + probeHeadRequest(domain))
        sb.append("\n")
        sb.append("\n")
        sb.append("[1] DNS Information")
        sb.append("\n")
        try {
            // withContext returns only after the job started by launchIn finishes, so every DNS
            // line is appended before section [2]; flow errors become report lines through catch.
            withContext(Dispatchers.IO) {
                DnsResolver.resolveAll(domain)
                    .onEach { value -> sb.append("- " + value).append("\n") }
                    .catch { th -> sb.append("-" + th.message).append("\n") }
                    .onCompletion { sb.append("\n") }
                    .launchIn(this)
            }
            sb.append("[2] Ping Test (Conceptual)")
            sb.append("\n")
            // Runs synchronously here, blocking until the ping command returns.
            sb.append("- " + (pingHost(domain)))
            sb.append("\n")
            sb.append("\n")
            sb.append("[3] TLS Certificate Check")
            sb.append("\n")
            checkTlsCertificate("https://$domain", sb)
            return sb.toString()
        } catch (e: Exception) {
            Logger.errorWithThrowable(TAG, "Error during DNS resolution for $domain", e)
            sb.append("- Error resolving DNS: ${e.message}\n\n")
            sb.append("[2] Ping Test\n- Skipped due to DNS resolution error.\n\n")
            sb.append("[3] TLS Certificate Check\n- Skipped due to DNS resolution error.\n")
            return sb.toString()
        }
    }


    /**
     * count goes to -c, so the default sends one packet; stdout is returned, or stderr when stdout
     * is empty.
     */
    fun pingHost(hostname: String, count: Int = 1): String {
        // The name is validated before it is placed into the shell command string.
        if (!isValidHostName(hostname)) {
            return "ping: unknown host $hostname"
        }
        val commandOutput = ShellExecutor.runCommand("/system/bin/ping -c $count $hostname")
        return commandOutput.output.ifEmpty { commandOutput.errorOutput }
    }

    /**
     * Letters, digits and ".-_:%" pass, so "fe80::1%wlan0" is accepted while "a b" and "-c" are
     * rejected; the leading-dash check keeps a name from being read as a ping option.
     */
    private fun isValidHostName(hostname: String): Boolean =
        hostname.isNotEmpty() && !hostname.startsWith("-") &&
            hostname.all { it.isLetterOrDigit() || it in ".-_:%" }


    suspend fun buildReport(hosts: List<String>?): String {
        if (hosts == null || hosts.isEmpty()) {
            return ""
        }

        val extHosts = mutableListOf<String>()
        // This is a substring test, so "mail.google.com" also counts.
        val hasGoogle = hosts.any { it.contains("google.com") }
        if (!hasGoogle) {
            // Put a google.com host first when the list has none
            extHosts.add(0, "www.google.com")
        }
        // Duplicates are kept, so each listed host is diagnosed as many times as it appears.
        extHosts.addAll(hosts)
        val sb = StringBuilder()
        sb.append("\n")
        sb.append("<===== Network Diagnostic Report =====>")
        sb.append("\n")
        val defaultDnsServer = NetworkUtils.getDnsServers()
        // A null result is printed as "N/A".
        sb.append("DNS Server Used: " + (defaultDnsServer ?: "N/A"))
        sb.append("\n")
        for (host in extHosts) {
            // Each entry is reduced to its domain; entries yielding null contribute nothing.
            val domain = NetworkUtils.getDomainName(host)
            sb.append(diagnoseHost(domain))
        }
        sb.append("\n")
        sb.append("<====================================>")
        sb.append("\n")
        Logger.info(TAG, "getDiagnosticReport: \n$sb")
        return sb.toString()
    }

    /**
     * Uses the repository's spareDomains; a null or empty list yields an empty string.
     */
    suspend fun buildDefaultReport(): String =
        buildReport(VoucherDomainRepository.instance.spareDomains)
}
