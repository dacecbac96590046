/*
 * STAND-IN for the app's own backend (the voucher API and its upload store), which cannot be had
 * here. It is not that server: a small okhttp MockWebServer that answers the calls the app makes,
 * from its own configuration below, over HTTPS with the key scripts/prepare-android.sh makes for
 * the names in stubs/hosts. It checks the X-signature HMAC as SignInterceptor makes it and refuses
 * a bad one.
 *
 *   GET  /api/gate_conf  -> {"code":"OK","data":{"domains":[..],"skin":..}}
 *   GET  /project_conf   -> a ReportConfig whose voucher host is this server
 *   POST /report         -> records the report; answers presigned_upload {url, key} when asked
 *   PUT  /upload/<key>   -> keeps the uploaded file
 *   GET  /game/          -> the game page
 *   /dns-query, /resolve -> the DoH resolvers' stand-in (DnsStandIn)
 */
package standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(
    /** the key SignInterceptor signs with in a release build */
    private val signingKey: String = "<release-signing-key>",
    /** what gate_conf lists: a domain that is down, then this server's game page */
    var domains: List<String> = listOf("https://down.standin.test:9/game/", "https://game.standin.test/game/"),
    var skin: String = "skin-r5-2",
    /** the voucher host project_conf names; empty makes the app's reports fail */
    var voucherHost: String = "https://voucher-api.mirror-one.example/",
) : Dispatcher() {
    class Report(val query: Map<String, String>, val headers: Map<String, String>, val body: JSONObject)

    private val server = MockWebServer()

    /** gate_conf requests, by the Host header they came with */
    val gateHosts = CopyOnWriteArrayList<String>()
    val reports = CopyOnWriteArrayList<Report>()
    val uploads = ConcurrentHashMap<String, ByteArray>()
    val refusedSignatures = CopyOnWriteArrayList<String>()

    /** how many gate_conf requests still answer 503 before one answers */
    @Volatile
    var gateFailures = 0

    fun start(port: Int = 443): BackendStandIn {
        server.useHttps(sslContext().socketFactory, false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        return when {
            path == "/game/" -> MockResponse().setBody("<html><body>game</body></html>")
            path == "/dns-query" || path == "/resolve" -> DnsStandIn.answer(request)
            path.startsWith("/upload/") && request.method == "PUT" -> {
                uploads[path.removePrefix("/upload/")] = request.body.readByteArray()
                MockResponse().setResponseCode(200)
            }
            path !in API_PATHS -> MockResponse().setResponseCode(404)
            !signatureOk(request) -> {
                refusedSignatures += "${request.method} $path"
                MockResponse().setResponseCode(401).setBody("""{"code":"BAD_SIGNATURE","msg":"bad signature"}""")
            }
            path == "/api/gate_conf" -> {
                gateHosts += request.getHeader("Host") ?: ""
                if (gateFailures > 0) {
                    gateFailures--
                    MockResponse().setResponseCode(503)
                } else {
                    val data = JSONObject().put("domains", JSONArray(domains)).put("skin", skin)
                    MockResponse().setBody(JSONObject().put("code", "OK").put("msg", "").put("data", data).toString())
                }
            }
            path == "/project_conf" -> MockResponse().setBody(
                JSONObject()
                    .put("network_diagnostic", JSONObject().put("targets", JSONArray(listOf("game.standin.test"))))
                    .put("project", JSONArray(listOf(url.queryParameter("project"))))
                    .put("voucher", JSONObject().put("host", voucherHost))
                    .toString()
            )
            path == "/report" && request.method == "POST" -> {
                val body = JSONObject(GZIPInputStream(request.body.inputStream()).bufferedReader().readText())
                val query = url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
                reports += Report(query, request.headers.associate { it.first.lowercase() to it.second }, body)
                val answer = JSONObject().put("code", "OK")
                if (request.getHeader("x-presigned-file") != null) {
                    val key = "logs-${reports.size}.zip"
                    answer.put("presigned_upload", JSONObject().put("url", "${voucherHost}upload/$key").put("key", key))
                }
                MockResponse().setBody(answer.toString())
            }
            else -> MockResponse().setResponseCode(405)
        }
    }

    /** METHOD \n path[?sorted decoded query] \n timestamp, HMAC-SHA256 with the signing key */
    private fun signatureOk(request: RecordedRequest): Boolean {
        val url = request.requestUrl ?: return false
        val timestamp = request.getHeader("X-timestamp") ?: return false
        val signature = request.getHeader("X-signature") ?: return false
        val query = url.query
        val signing = request.method!!.uppercase() + "\n" + url.encodedPath +
            (if (query.isNullOrEmpty()) "" else "?$query") + "\n" + timestamp
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(signingKey.toByteArray(), "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal(signing.toByteArray())) == signature
    }

    private fun sslContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        File("target/tls/server.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, PASSWORD)
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
        val API_PATHS = setOf("/api/gate_conf", "/project_conf", "/report")
    }
}
