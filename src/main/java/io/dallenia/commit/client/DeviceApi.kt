/*
 * Wraps a device's calls to a JSON HTTP API. Each public method builds a JSON body or extra
 * headers, turns them into an HttpRequest with request, and sends it through perform. Where a
 * typed result is needed, decode parses the response body. A non-2xx status that the caller did
 * not allow becomes an ApiException carrying the server's error code and message, and a malformed
 * success body becomes a DecodingException. The class keeps no mutable state between calls; it
 * shares only the configuration, the transport and the token supplier.
 */
package io.dallenia.commit.client

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The device-facing API calls, over the injected [HttpTransport]. Every authenticated call
 * carries `token()`'s value; the token is read per request, never cached.
 *
 * Each operation is split into `request(...)`, `perform(request, allowing)`, and a `decode` step.
 */
class DeviceApi(
    private val configuration: DeviceApiConfiguration,
    private val transport: HttpTransport,
    private val token: () -> String?,
) {
    /** `POST /api/v1/enrollments` — the one unauthenticated call, redeeming a code. */
    fun enroll(
        code: String,
        platform: Platform,
        name: String,
        installationId: String,
    ): EnrollmentResult = buildJsonObject {
        put("code", code)
        put("platform", platform.wire)
        put("name", name)
        put("installation_id", installationId)
    }.let { body ->
        decode(EnrollmentResult.serializer(), perform(request("POST", "/api/v1/enrollments", body, authenticated = false)))
    }

    /** `GET /api/v1/device/policy`, with the given seq as `If-None-Match` when one is given. */
    fun fetchPolicy(ifNoneMatchSeq: Long?): PolicyFetch {
        // The seq is wrapped in double quotes to form a quoted entity tag, so seq 42 gives
        // If-None-Match: "42"; when the seq is null, no header is added.
        val extraHeaders = if (ifNoneMatchSeq != null) mapOf("If-None-Match" to "\"$ifNoneMatchSeq\"") else emptyMap()
        // Allowing 304 makes perform return that response instead of throwing, while any other
        // non-2xx status still raises an ApiException.
        val response = perform(
            request("GET", "/api/v1/device/policy", extraHeaders = extraHeaders),
            allowing = setOf(304),
        )
        return if (response.status == 304) {
            PolicyFetch.Unchanged
        } else {
            // The envelope is returned as raw text rather than decoded here, and the etag is
            // looked up under the lowercase key "etag", so it is null when the headers map has no
            // entry under that key.
            PolicyFetch(notModified = false, envelopeJson = response.bodyText, etag = response.headers["etag"])
        }
    }

    /** `POST /api/v1/device/policy/ack` — confirms a policy seq was applied. */
    fun acknowledgePolicy(seq: Long, appliedAt: Instant) {
        val body = buildJsonObject {
            put("policy_seq", seq)
            put("applied_at", Rfc3339.format(appliedAt))
        }
        // The acknowledgement's response body is ignored, so the only visible outcome is an
        // ApiException from perform on a failing status.
        perform(request("POST", "/api/v1/device/policy/ack", body))
    }

    /** `POST /api/v1/device/heartbeat`. */
    fun heartbeat(facts: HeartbeatFacts): HeartbeatResult =
        ApiJson.json.encodeToJsonElement(HeartbeatFacts.serializer(), facts).let { body ->
            decode(HeartbeatResult.serializer(), perform(request("POST", "/api/v1/device/heartbeat", body)))
        }

    /** `POST /api/v1/device/events` — a batch of already-coalesced events. */
    fun sendEvents(events: List<CoalescedEvent>): EventBatchResult = buildJsonObject {
        // The events list is nested under an "events" key rather than sent as a bare JSON array.
        put("events", ApiJson.json.encodeToJsonElement(ListSerializer(CoalescedEvent.serializer()), events))
    }.let { body -> decode(EventBatchResult.serializer(), perform(request("POST", "/api/v1/device/events", body))) }

    /** `POST /api/v1/device/time-attestations` — returns the response body verbatim. */
    fun requestTimeAttestation(nonce: String): String {
        val body = buildJsonObject { put("nonce", nonce) }
        // The body skips decode, so text that is not valid JSON is returned to the caller without
        // being rejected.
        return perform(request("POST", "/api/v1/device/time-attestations", body)).bodyText
    }

    /** `POST /api/v1/device/lookup` — the per-host verdict. */
    fun lookupHost(host: String): HostVerdict = buildJsonObject { put("host", host) }
        .let { body -> decode(HostVerdict.serializer(), perform(request("POST", "/api/v1/device/lookup", body))) }

    /** `GET /api/v1/blocklists/{category}/{version}`. */
    fun fetchBlocklist(category: String, version: Long): Blocklist =
        decode(Blocklist.serializer(), perform(request("GET", "/api/v1/blocklists/$category/$version")))

    /** `GET /.well-known/commit/release.json`. Returns the `release` document (or null when it is
     *  absent or JSON null) as JSON text. */
    fun fetchGlobalRelease(): String? {
        val response = perform(request("GET", "/.well-known/commit/release.json"))
        // A parse failure and a valid JSON value that is not an object both end as a
        // DecodingException, so a bad body never surfaces as a raw SerializationException.
        val document = try {
            ApiJson.json.parseToJsonElement(response.bodyText) as? JsonObject
                ?: throw DecodingException("release document is not a JSON object")
        } catch (exception: SerializationException) {
            throw DecodingException("release document is not JSON: ${exception.message}")
        }
        val release = document["release"]
        return when {
            // A missing key and an explicit null are treated alike, so both {} and
            // {"release":null} return null.
            release == null || release is JsonNull -> null
            // toString re-serializes the object, so the result is compact JSON rather than the
            // body's original formatting.
            release is JsonObject -> release.toString()
            else -> throw DecodingException("release is not a JSON object")
        }
    }

    /**
     * Headers are added in a fixed order: defaults, then Content-Type only when there is a body,
     * then Authorization, then extraHeaders last, so an extra header with the same key replaces an
     * earlier one.
     */
    private fun request(
        method: String,
        path: String,
        body: JsonElement? = null,
        extraHeaders: Map<String, String> = emptyMap(),
        authenticated: Boolean = true,
    ): HttpRequest {
        val headers = mutableMapOf(
            "Accept" to "application/json",
            "User-Agent" to "${configuration.userAgentProduct}/${configuration.clientVersion}",
        )
        if (body != null) headers["Content-Type"] = "application/json"
        // When token() returns null, an authenticated call is still sent, just without an
        // Authorization header.
        if (authenticated) token()?.let { headers["Authorization"] = "Bearer $it" }
        headers.putAll(extraHeaders)
        return HttpRequest(
            method = method,
            url = configuration.baseUrl.trimEnd('/') + path,
            headers = headers,
            body = body?.toString(),
        )
    }

    private fun perform(request: HttpRequest, allowing: Set<Int> = emptySet()): HttpResponse {
        val response = transport.send(request)
        // Any 2xx status passes, as do the statuses the caller listed in allowing; every other
        // status falls through to error extraction.
        if (response.status in 200..299 || response.status in allowing) return response
        // runCatching turns a body that does not parse, or an "error" value that is not an object,
        // into null, so the fallback exception below is still thrown.
        val error = runCatching {
            (ApiJson.json.parseToJsonElement(response.bodyText) as? JsonObject)?.get("error")?.jsonObject
        }.getOrNull()
        // Without an error object, the code comes from the status alone, so 503 gives "http_503"
        // with an empty message.
        if (error == null) throw ApiException(response.status, "http_${response.status}", "")
        throw ApiException(
            response.status,
            (error["code"] as? JsonPrimitive)?.contentOrNull ?: "http_${response.status}",
            (error["message"] as? JsonPrimitive)?.contentOrNull ?: "",
        )
    }

    /**
     * Both SerializationException and IllegalArgumentException are caught and rethrown as
     * DecodingException, with the serializer's serial name prefixed so the failing result type is
     * identifiable.
     */
    private fun <T> decode(serializer: KSerializer<T>, response: HttpResponse): T =
        try {
            ApiJson.json.decodeFromString(serializer, response.bodyText)
        } catch (exception: SerializationException) {
            throw DecodingException("${serializer.descriptor.serialName}: ${exception.message}")
        } catch (exception: IllegalArgumentException) {
            throw DecodingException("${serializer.descriptor.serialName}: ${exception.message}")
        }
}
