/*
 * Each request goes through respond, which turns any exception thrown while routing into a 400
 * bad_request error body, and route, which picks the handler by method and path. Enrollment and
 * the release document need no token; every other path maps a Bearer token to the device id minted
 * at enrollment, or answers 401. The policy is the config's policy with device_id added, signed by
 * the policy_key_id signer and tagged with an ETag of its seq, so a matching If-None-Match gets
 * 304. Events count as duplicates when a device resends the same type, reason, category,
 * policy_seq and window_start.
 */
package io.dallenia.commit.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.dallenia.commit.client.Rfc3339
import io.dallenia.commit.client.RuleSet
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Stands in for the device API on this machine: every path of client/DeviceApi.kt, with the
 * documents of ../shared/PROTOCOL.md, signed by [signers]. The config file ([config]: setup
 * codes, the policy, the blocklists, a host table, an optional release) is read on every
 * request, so it can change while the server runs. Devices, spent codes, acknowledgements and
 * events live in memory only.
 */
class DeviceApiServer(private val config: File, signers: List<Signer>, port: Int = 0) : AutoCloseable {
    private val signers = signers.associateBy { it.keyId }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val devices = ConcurrentHashMap<String, String>() // token -> device id
    private val spentCodes = ConcurrentHashMap.newKeySet<String>()

    /** Policy seqs acknowledged, by device id. */
    val acknowledged = ConcurrentHashMap<String, Long>()

    /** Events received, each with the id of the device that sent it. */
    val events = CopyOnWriteArrayList<Pair<String, JsonObject>>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private class Answer(val status: Int, val body: JsonElement? = null, val headers: Map<String, String> = emptyMap())

    private fun respond(exchange: HttpExchange) {
        val answer = runCatching { route(exchange) }
            .getOrElse { error(400, "bad_request", it.message ?: it.javaClass.simpleName) }
        answer.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = answer.body?.toString()?.toByteArray()
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    private fun route(exchange: HttpExchange): Answer {
        val config = Json.parseToJsonElement(config.readText()).jsonObject
        val policy = config.getValue("policy").jsonObject
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        if (route == "POST /api/v1/enrollments") return enroll(config, policy, body(exchange))
        if (route == "GET /.well-known/commit/release.json") return release(config)

        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = token?.let { devices[it] } ?: return error(401, "unauthorized", "unknown device token")
        val seq = policy.getValue("policy_seq").jsonPrimitive.long
        val blocklist = Regex("GET /api/v1/blocklists/([^/]+)/(\\d+)").matchEntire(route)
        return when {
            blocklist != null -> blocklist(config, policy, blocklist.groupValues[1], blocklist.groupValues[2].toLong())
            route == "GET /api/v1/device/policy" ->
                if (exchange.requestHeaders.getFirst("If-None-Match") == "\"$seq\"") {
                    Answer(304)
                } else {
                    val signed = JsonObject(policy + ("device_id" to JsonPrimitive(device)))
                    Answer(200, policyKey(config).envelope(signed).let(Json::parseToJsonElement), mapOf("ETag" to "\"$seq\""))
                }
            route == "POST /api/v1/device/policy/ack" -> {
                acknowledged[device] = body(exchange).getValue("policy_seq").jsonPrimitive.long
                Answer(204)
            }
            route == "POST /api/v1/device/heartbeat" -> {
                val vpnActive = body(exchange)["vpn_active"]?.jsonPrimitive?.booleanOrNull == true
                Answer(200, buildJsonObject {
                    put("policy_seq", seq)
                    put("server_time", now())
                    put("protection_state", if (vpnActive) "protected" else "unprotected")
                })
            }
            route == "POST /api/v1/device/events" -> receive(device, body(exchange).getValue("events").jsonArray)
            route == "POST /api/v1/device/time-attestations" -> {
                val attestation = buildJsonObject {
                    put("device_id", device)
                    put("nonce", body(exchange).getValue("nonce").jsonPrimitive.content)
                    put("server_time", now())
                    put("policy_seq", seq)
                    put("commitment_id", policy["commitment_id"] ?: JsonNull)
                    put("commitment_status", if (policy["commitment_id"] is JsonPrimitive) "active" else "none")
                }
                Answer(200, Json.parseToJsonElement(policyKey(config).envelope(attestation)))
            }
            route == "POST /api/v1/device/lookup" -> {
                val host = body(exchange).getValue("host").jsonPrimitive.content
                val hosts = config["hosts"]?.jsonObject.orEmpty()
                val category = RuleSet.suffixCandidates(RuleSet.normalize(host)).firstNotNullOfOrNull { hosts[it] }
                Answer(200, buildJsonObject {
                    put("decision", if (category == null) "allow" else "block")
                    category?.let { put("category", it) }
                })
            }
            else -> error(404, "not_found", route)
        }
    }

    private fun enroll(config: JsonObject, policy: JsonObject, request: JsonObject): Answer {
        val code = request["code"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val codes = config["setup_codes"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
        when {
            code.isBlank() -> return error(400, "invalid_code", "enter a setup code")
            code !in codes -> return error(404, "unknown_code", "no such setup code")
            !spentCodes.add(code) -> return error(409, "code_used", "this setup code was already used")
        }
        val device = "device-${UUID.randomUUID()}"
        val token = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        devices[token] = device
        return Answer(201, buildJsonObject {
            put("device_id", device)
            put("device_token", token)
            put("policy_seq", policy.getValue("policy_seq"))
        })
    }

    private fun receive(device: String, batch: JsonArray): Answer {
        fun key(event: JsonObject) = listOf("type", "reason", "category", "policy_seq", "window_start").map { event[it] }
        var accepted = 0
        var deduplicated = 0
        for (event in batch.map { it.jsonObject }) {
            if (events.any { (from, seen) -> from == device && key(seen) == key(event) }) {
                deduplicated++
            } else {
                events += device to event
                accepted++
            }
        }
        return Answer(200, buildJsonObject {
            put("accepted", accepted)
            put("deduplicated", deduplicated)
        })
    }

    private fun blocklist(config: JsonObject, policy: JsonObject, category: String, version: Long): Answer {
        val rules = config["blocklists"]?.jsonObject?.get(category)
        if (rules == null || version != policy["blocklist_version"]?.jsonPrimitive?.long) {
            return error(404, "not_found", "no blocklist $category at version $version")
        }
        return Answer(200, buildJsonObject {
            put("category", category)
            put("version", version)
            put("rules", rules)
        })
    }

    private fun release(config: JsonObject): Answer {
        val release = config["release"] as? JsonObject
            ?: return Answer(200, buildJsonObject { put("release", JsonNull) })
        val signer = signers.getValue(release.getValue("key_id").jsonPrimitive.content)
        val envelope = signer.envelope(JsonObject(release - "key_id"))
        return Answer(200, buildJsonObject { put("release", Json.parseToJsonElement(envelope)) })
    }

    private fun policyKey(config: JsonObject) = signers.getValue(config.getValue("policy_key_id").jsonPrimitive.content)

    private fun body(exchange: HttpExchange): JsonObject =
        Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject

    private fun now() = Rfc3339.format(Instant.now())

    private fun error(status: Int, code: String, message: String) = Answer(status, buildJsonObject {
        putJsonObject("error") {
            put("code", code)
            put("message", message)
        }
    })
}

/** Runs the stand-in with stubs/server.json and the keys in stubs/keys, on the port given (8787). */
fun main(args: Array<String>) {
    val server = DeviceApiServer(File("stubs/server.json"), Signer.loadAll(), args.firstOrNull()?.toInt() ?: 8787)
    println("device API stand-in on http://127.0.0.1:${server.port}")
}
