package io.dallenia.commit.core

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Typed facade over the `commit-core` native module.
 *
 * Every verification is a function of the envelope, the pinned keys,
 * and explicit arguments. Envelopes are passed to the native core verbatim.
 */
public object CommitCore {
    /**
     * Unknown keys are skipped so extra fields from the core do not break decoding, and null
     * optionals such as policy are left out of the encoded state.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Version of the native module. */
    public val version: String
        get() = NativeCore.version()

    /**
     * Verifies [envelopeJson] and lets the native core fold the policy into
     * [state]. Returns (new state, outcome).
     */
    @Throws(CoreException::class)
    public fun applyPolicy(
        state: ClientState,
        envelopeJson: String,
        keys: PinnedKeys,
    ): Pair<ClientState, PolicyOutcome> {
        // The state and keys are serialized with the same Json instance that decodes the reply,
        // keeping field names consistent both ways.
        val out = take(
            NativeCore.policyApply(
                json.encodeToString(ClientState.serializer(), state),
                envelopeJson,
                json.encodeToString(PinnedKeys.serializer(), keys),
            ),
        )
        // Any outcome other than the two known strings, including a missing one, is treated as a
        // failure rather than defaulted.
        val outcome = when (out["outcome"]?.jsonPrimitive?.contentOrNull) {
            "applied" -> PolicyOutcome.APPLIED
            "ignored" -> PolicyOutcome.IGNORED
            else -> throw CoreException("unexpected_outcome", out)
        }
        // The returned state replaces the caller's wholesale, so the native core alone decides
        // whether seq and policy advance.
        val newState = out["state"]?.let { json.decodeFromJsonElement(ClientState.serializer(), it) }
            ?: throw CoreException("missing_state", out)
        return newState to outcome
    }

    /** Verifies a signed release against the pinned keys. */
    @Throws(CoreException::class)
    public fun verifyRelease(
        envelopeJson: String,
        keys: PinnedKeys,
        now: Instant,
        clientVersion: Int,
    ): VerifiedRelease =
        take(
            NativeCore.releaseVerify(
                envelopeJson,
                json.encodeToString(PinnedKeys.serializer(), keys),
                // Truncate to whole seconds for the RFC 3339 timestamp.
                now.truncatedTo(ChronoUnit.SECONDS).toString(),
                clientVersion,
            ),
        ).let { json.decodeFromJsonElement(VerifiedRelease.serializer(), it) }

    /** Verifies a challenge attestation bound to this device and nonce. */
    @Throws(CoreException::class)
    public fun verifyAttestation(
        envelopeJson: String,
        keys: PinnedKeys,
        deviceId: String,
        nonce: String,
    ): Attestation =
        take(
            NativeCore.attestationVerify(
                envelopeJson,
                json.encodeToString(PinnedKeys.serializer(), keys),
                deviceId,
                nonce,
            ),
        ).let { json.decodeFromJsonElement(Attestation.serializer(), it) }

    /** Clamps offline runtime via the native core. */
    public fun clampOfflineRuntime(seconds: Long): Long =
        NativeCore.clampOfflineRuntime(seconds)

    /** Parses a `{"ok":true,...}` / `{"ok":false,"error",...}` envelope. */
    private fun take(text: String): JsonObject {
        // The native core returns a JSON object; any other top-level JSON, or unparseable text,
        // throws a serialization exception here rather than a CoreException.
        val obj = json.parseToJsonElement(text).jsonObject
        // Only a literal boolean true counts as success; a missing "ok", a string "true" or a null
        // all fall through to the error path.
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull == true) return obj
        // A non-string "error" such as an object or array is not used as the code, and "unknown"
        // is reported instead.
        val name = (obj["error"] as? JsonPrimitive)?.contentOrNull ?: "unknown"
        throw CoreException(name, obj)
    }
}
