package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the servers the SDK calls (see stubs/hosts), one HTTPS server on 127.0.0.1:443 that
 * answers each host by the Host header:
 *  - core-api.example: the ad network's containers (`/container/{id}`, from containers.json) and the
 *    core bidder; dsp-one.example, dsp-two.example: the containers' DSPs. A bidder answers a bid
 *    request from what it receives (its ids, the impression's format and inventory) at the price that
 *    bids.json gives it for that inventory (with its notice link instead of the markup where bids.json
 *    gives one), or with no bid (204);
 *  - tags.vallavik.io (and its staging and test hosts): the ad events and the analytics batches;
 *  - api.idservice.example: a unified id computed from the device identity it receives;
 *  - api.ipify.org: the caller's address;
 *  - indexing.example (and its staging and test hosts): a video content's time codes, from
 *    indexing.json;
 *  - ads.example: passback content, VAST documents, media files and images; track.example: trackers.
 * It keeps every request it receives, so a test can read them, and fails the paths a test asks it to.
 */
class StubServer : Closeable {

    class Request(
        val host: String, val method: String, val path: String, val query: String?,
        val headers: Map<String, String>, val body: String
    ) {
        fun json(): JsonObject = JsonParser.parseString(body).asJsonObject
    }

    val requests = CopyOnWriteArrayList<Request>()
    private val failures = mutableMapOf<String, Int>()
    private val containers = load("containers.json")
    private val bids = load("bids.json")
    private val indexing = load("indexing.json")
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** Answers requests to [host] whose path starts with [path] with [code] until [succeed]. */
    fun fail(host: String, path: String, code: Int = 500) = synchronized(failures) {
        failures["$host$path"] = code
    }

    fun succeed() = synchronized(failures) { failures.clear() }

    fun requestsTo(host: String, path: String = "/", where: (Request) -> Boolean = { true }) =
        requests.filter { it.host == host && it.path.startsWith(path) && where(it) }

    /** Waits until [count] requests to [host] and [path] that match [where] have arrived. */
    fun await(
        host: String, path: String = "/", count: Int = 1, timeoutMillis: Long = 15_000,
        where: (Request) -> Boolean = { true }
    ): List<Request> {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            val found = requestsTo(host, path, where)
            if (found.size >= count) return found
            Thread.sleep(20)
        }
        throw AssertionError("expected $count requests to $host$path, got ${requestsTo(host, path, where).size}")
    }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
        val uri = exchange.requestURI
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
        val body = (if (gzip) GZIPInputStream(exchange.requestBody) else exchange.requestBody)
            .readBytes().toString(Charsets.UTF_8)
        val request = Request(
            host, exchange.requestMethod, uri.path, uri.rawQuery,
            exchange.requestHeaders.mapValues { it.value.first() }, body
        )
        requests.add(request)
        val failure = synchronized(failures) {
            failures.entries.firstOrNull { "$host${uri.path}".startsWith(it.key) }?.value
        }
        if (failure != null) return exchange.reply(failure, "stub failure")

        when {
            host == "core-api.example" && uri.path.startsWith("/container/") -> {
                val container = containers.getAsJsonObject(uri.path.removePrefix("/container/"))
                if (container == null) exchange.reply(400, "Unknown container")
                else exchange.reply(200, container.toString())
            }
            uri.path == "/bid" -> bid(exchange, host, request.json())
            host.endsWith("tags.vallavik.io") -> exchange.reply(200, """{"success":true}""")
            host == "api.idservice.example" -> {
                val identity = request.json().getAsJsonObject("deviceIdentity").toString()
                exchange.reply(200, """{"data":{"unifiedId":"${sha256(identity)}"}}""")
            }
            host == "api.ipify.org" -> exchange.reply(200, """{"ip":"${exchange.remoteAddress.address.hostAddress}"}""")
            host.endsWith("indexing.example") && uri.path.startsWith("/sdk/v1/") -> {
                val timeCodes = indexing.getAsJsonArray(uri.path.removePrefix("/sdk/v1/"))
                if (timeCodes == null) exchange.reply(400, "Unknown content")
                else exchange.reply(200, """{"payload":{"timeCodes":$timeCodes}}""")
            }
            host == "ads.example" -> file(exchange, uri.path)
            host == "track.example" -> exchange.reply(200, "")
            else -> exchange.reply(404, "Not found")
        }
    }

    /** An OpenRTB bid response for the request's impression, priced by bids.json. */
    private fun bid(exchange: HttpExchange, host: String, request: JsonObject) {
        val impression = request.getAsJsonArray("imp")[0].asJsonObject
        val inventoryId = impression.getAsJsonObject("ext")?.getAsJsonObject("aicactusads")
            ?.get("inventory_id")?.asString
        val price = bids.getAsJsonObject("prices").getAsJsonObject(host)?.get(inventoryId)
            ?: return exchange.reply(204, "")
        val requestId = request.get("id").asString
        val markup = when {
            impression.has("banner") -> "<div class=\"ad\">$host banner $inventoryId for $requestId</div>"
            impression.has("video") -> "https://ads.example/vast/$inventoryId.xml"
            else -> bids.getAsJsonObject("natives").getAsJsonObject(inventoryId)
                .deepCopy().apply { addProperty("requestId", requestId) }.toString()
        }
        // a bid with a notice link in bids.json carries that link and no markup
        val notice = bids.getAsJsonObject("notices").getAsJsonObject(host)?.get(inventoryId)?.asString
        val bid = mapOf("id" to "$host-$requestId", "impid" to impression.get("id").asString,
            "price" to price.asFloat, if (notice == null) "adm" to markup else "nurl" to notice)
        val response = mapOf("id" to requestId, "cur" to "USD",
            "seatbid" to listOf(mapOf("seat" to host, "bid" to listOf(bid))))
        exchange.reply(200, Gson().toJson(response))
    }

    /** Passback content, VAST documents, media files and images, from the data folder. */
    private fun file(exchange: HttpExchange, path: String) {
        val bytes = javaClass.getResourceAsStream("/stubs/ads$path")?.use { it.readBytes() }
        if (bytes == null) exchange.reply(404, "Not found") else exchange.reply(200, bytes)
    }

    private fun HttpExchange.reply(code: Int, body: String) = reply(code, body.toByteArray())

    private fun HttpExchange.reply(code: Int, body: ByteArray) {
        if (code == 204) return sendResponseHeaders(204, -1)
        sendResponseHeaders(code, body.size.toLong())
        responseBody.write(body)
    }

    private fun load(name: String): JsonObject =
        javaClass.getResourceAsStream("/stubs/$name")!!.reader().use { JsonParser.parseReader(it).asJsonObject }

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stubs.keystore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}
