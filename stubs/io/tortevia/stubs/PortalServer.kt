// Stand-in for the account's server (HOST, https://health-portal.example), which can't be had
// here. It answers the app's endpoints under /workspace/mobile/ over HTTPS on 127.0.0.1:443 with a
// certificate for health-portal.example (-Dportal.keystore); the JVM reaches it through
// -Djdk.net.hosts.file and a trust store that holds that certificate. One line per request.
package io.tortevia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class PortalServer(private val port: Int = 443) {
    private val random = SecureRandom()
    private val codes = mutableSetOf<String>()
    private val tokens = mutableSetOf<String>()
    private val sequences = mutableMapOf<String, Int>()
    private var server: HttpsServer? = null

    /** The endpoint of each request, in order. */
    val requests = mutableListOf<String>()
    /** Health samples kept by id: a sample sent again replaces the one before. */
    val samples = linkedMapOf<String, JSONObject>()
    /** The size of each accepted sync batch, in order. */
    val syncBatches = mutableListOf<Int>()
    /** Accepted live batches, in order. */
    val liveBatches = mutableListOf<JSONObject>()
    /** Closed live sessions, with the sequence of their ended message. */
    val endedSessions = mutableMapOf<String, Int>()
    /** The account's daily-log setting. */
    @Volatile var dailyLog = false

    @Synchronized
    fun issueCode(): String = hex(12).also { codes += it }

    @Synchronized
    fun knows(token: String) = token in tokens

    fun start(): PortalServer {
        val store = KeyStore.getInstance("PKCS12", "SUN")
        File(System.getProperty("portal.keystore")).inputStream().use { store.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, PASSWORD) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/workspace/mobile/", ::handle)
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val endpoint = exchange.requestURI.path.removePrefix("/workspace/mobile/")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, answer, note) = try {
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
            synchronized(this) { route(endpoint, body, token) }
        } catch (_: Exception) {
            Triple(400, JSONObject(), "not JSON")
        }
        synchronized(this) { requests += endpoint }
        println("portal: $endpoint $status $note")
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(endpoint: String, body: JSONObject, token: String?): Triple<Int, JSONObject, String> {
        if (endpoint == "pair") {
            val code = body.optString("code")
            if (!codes.remove(code)) return Triple(401, JSONObject(), "unknown or used code")
            val issued = hex(32).also { tokens += it }
            return Triple(200, JSONObject().put("token", issued), "paired")
        }
        if (token == null || token !in tokens) return Triple(401, JSONObject(), "unknown or revoked token")
        return when (endpoint) {
            "sync" -> sync(body)
            "disconnect" -> {
                tokens -= token
                Triple(200, JSONObject(), "token revoked")
            }
            "live-heart-rate" -> live(body)
            else -> Triple(404, JSONObject(), "no such endpoint")
        }
    }

    private fun sync(body: JSONObject): Triple<Int, JSONObject, String> {
        val batch = body.optJSONArray("samples") ?: return Triple(400, JSONObject(), "no samples")
        val taken = (0 until batch.length()).map { batch.optJSONObject(it) }
        val valid = taken.all { sample ->
            sample != null && listOf("id", "kind", "start", "end", "offset").all { sample.optString(it).isNotEmpty() } &&
                sample.getString("kind") in KINDS
        }
        if (!valid) return Triple(400, JSONObject(), "malformed sample")
        taken.forEach { samples[it.getString("id")] = it }
        syncBatches += taken.size
        return Triple(200, JSONObject().put("accepted", taken.size), "kept ${taken.size} samples")
    }

    private fun live(body: JSONObject): Triple<Int, JSONObject, String> {
        val session = body.optString("sessionId")
        val sequence = body.optInt("sequence", 0)
        if (session.isEmpty() || sequence <= (sequences[session] ?: 0)) return Triple(400, JSONObject(), "sequence did not grow")
        if (body.optBoolean("ended")) {
            sequences[session] = sequence
            endedSessions[session] = sequence
            return Triple(200, JSONObject().put("accepted", true), "session $session ended")
        }
        if (body.opt("consent") != true || body.opt("startedParked") != true) return Triple(403, JSONObject(), "no parked consent")
        val frames = body.optJSONArray("frames") ?: JSONArray()
        val wellFormed = (0 until frames.length()).all { i ->
            val frame = frames.optJSONObject(i)
            frame != null && runCatching { Instant.parse(frame.getString("at")) }.isSuccess &&
                frame.opt("bpm") is Int && (frame.opt("contact") is Boolean || frame.isNull("contact"))
        }
        if (!wellFormed) return Triple(400, JSONObject(), "malformed frame")
        sequences[session] = sequence
        liveBatches += body
        val summaryStored = dailyLog && (0 until frames.length()).any { frames.getJSONObject(it).opt("contact") != false }
        val answer = JSONObject().put("accepted", true).put("recordingEnabled", dailyLog).put("summaryStored", summaryStored)
        return Triple(200, answer, "kept ${frames.length()} frames, sequence $sequence")
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private val KINDS = setOf("steps", "resting_hr", "heart_rate", "sleep")
    }
}

/** Runs the stand-in on its own and prints a fresh pairing code. */
fun main() {
    val portal = PortalServer().start()
    println("portal: listening on 127.0.0.1:443; pairing code ${portal.issueCode()}")
}
