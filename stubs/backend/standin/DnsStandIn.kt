/*
 * STAND-IN for the public DNS-over-HTTPS resolvers (SP_DNS_DOH_URL, SP_DNS_ALI_URL), which cannot be
 * had here. It is not a resolver of the internet: it answers RFC 8484 queries (GET ?dns= base64url,
 * or POST application/dns-message) from the names in stubs/hosts. A listed name gets its IPv4
 * addresses as A records and an empty answer for AAAA; any other name gets NXDOMAIN.
 */
package standin

import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object DnsStandIn {
    private const val TYPE_A = 1
    private const val RCODE_NXDOMAIN = 3

    /** name -> IPv4 addresses, as the test JVM resolves them (-Djdk.net.hosts.file) */
    private val hosts: Map<String, List<InetAddress>> by lazy {
        File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).readLines()
            .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
            .filter { it.size > 1 }
            .flatMap { fields -> fields.drop(1).map { it.lowercase() to InetAddress.getByName(fields[0]) } }
            .groupBy({ it.first }, { it.second })
    }

    fun answer(request: RecordedRequest): MockResponse {
        val query = when (request.method) {
            "GET" -> request.requestUrl?.queryParameter("dns")?.let { Base64.getUrlDecoder().decode(it) }
            "POST" -> request.body.readByteArray()
            else -> null
        } ?: return MockResponse().setResponseCode(400)
        return MockResponse().setHeader("Content-Type", "application/dns-message")
            .setBody(Buffer().write(reply(ByteBuffer.wrap(query))))
    }

    private fun reply(query: ByteBuffer): ByteArray {
        val id = query.short
        val flags = query.short.toInt()
        query.position(12)
        val labels = mutableListOf<String>()
        while (true) {
            val length = query.get().toInt() and 0xff
            if (length == 0) break
            labels += String(ByteArray(length).also { query.get(it) })
        }
        val type = query.short.toInt()
        query.short // class
        val question = query.array().copyOfRange(12, query.position())
        val addresses = hosts[labels.joinToString(".").lowercase()]
        val records = if (type == TYPE_A) addresses.orEmpty() else emptyList()
        val out = ByteBuffer.allocate(12 + question.size + records.size * 16)
        out.putShort(id)
        // QR, the query's opcode and RD, RA; NXDOMAIN for a name that is not listed
        out.putShort((0x8080 or (flags and 0x7900) or (if (addresses == null) RCODE_NXDOMAIN else 0)).toShort())
        out.putShort(1).putShort(records.size.toShort()).putShort(0).putShort(0)
        out.put(question)
        for (address in records) {
            // the name points at the question's; class IN, 60 s, 4 bytes of address
            out.putShort(0xc00c.toShort()).putShort(TYPE_A.toShort()).putShort(1).putInt(60).putShort(4)
            out.put(address.address)
        }
        return out.array()
    }
}
