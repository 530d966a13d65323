/*
 * Tests CommitCore's checks on signed envelopes against pinned policy and release keys: a policy
 * applies only with a higher seq, releases need their effective time passed and a new enough
 * client, attestations must echo the nonce, and each refusal is a CoreException whose name the
 * tests compare.
 */
package io.dallenia.commit.core

import io.dallenia.commit.stubs.Signer
import java.time.Instant
import java.util.Base64
import kotlin.experimental.xor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CommitCoreTest {
    private val policySigner = Signer.generate("policy-1")
    /**
     * Pinned but marked revoked, so its signatures give revoked_key; an unpinned signer gives
     * unknown_key.
     */
    private val revokedSigner = Signer.generate("policy-0")
    private val releaseSigner = Signer.generate("release-1")
    private val keys = PinnedKeys(
        policyKeys = listOf(policySigner.pinned(), revokedSigner.pinned("revoked")),
        releaseKeys = listOf(releaseSigner.pinned(), Signer.generate("release-2").pinned()),
    )
    private val state = ClientState("device-1", "installation-1")

    /**
     * Returns the signed envelope as a JSON string, for device-1 by default.
     */
    private fun policy(seq: Long, device: String = "device-1", signer: Signer = policySigner) =
        signer.envelope(buildJsonObject {
            put("device_id", device)
            put("policy_seq", seq)
            put("kind", "commitment")
        })

    /**
     * Returns the exception so callers can check its name and details.
     */
    private fun refusal(call: () -> Unit): CoreException = assertThrows(CoreException::class.java) { call() }

    @Test
    fun applyPolicyAppliesOnlyANewerSeq() {
        // Returns the new state with the outcome; applying seq 3 or 2 afterwards gives back that
        // same state as IGNORED.
        val (applied, outcome) = CommitCore.applyPolicy(state, policy(3), keys)
        assertEquals(PolicyOutcome.APPLIED, outcome)
        assertEquals(3, applied.highestPolicySeq)
        assertEquals("commitment", applied.policy!!["kind"]!!.jsonPrimitive.content)

        for (seq in listOf(3L, 2L)) {
            assertEquals(applied to PolicyOutcome.IGNORED, CommitCore.applyPolicy(applied, policy(seq), keys))
        }
    }

    @Test
    fun applyPolicyRefusesWhatDoesNotVerify() {
        val envelope = Json.parseToJsonElement(policy(1)).jsonObject
        val signature = Base64.getDecoder().decode(envelope["signature"]!!.jsonPrimitive.content)
        // One flipped bit in the decoded signature, re-encoded; the payload is untouched, so only
        // the signature check fails.
        signature[0] = signature[0] xor 1
        // Adding the pair to the map replaces the old signature entry.
        val flipped = JsonObject(envelope + ("signature" to JsonPrimitive(Base64.getEncoder().encodeToString(signature))))

        assertEquals("bad_signature", refusal { CommitCore.applyPolicy(state, flipped.toString(), keys) }.name)
        assertEquals("unknown_key", refusal { CommitCore.applyPolicy(state, policy(1, signer = Signer.generate("policy-9")), keys) }.name)
        assertEquals("revoked_key", refusal { CommitCore.applyPolicy(state, policy(1, signer = revokedSigner), keys) }.name)
        // Signed by a pinned key but for another device.
        assertEquals("device_mismatch", refusal { CommitCore.applyPolicy(state, policy(1, device = "device-2"), keys) }.name)
    }

    @Test
    fun verifyReleaseChecksTimeAndClientVersion() {
        val now = Instant.parse("2026-06-01T12:00:00Z")
        // minimum_client_version defaults to 1, the client version passed below.
        fun release(effectiveAt: String, minimum: Int = 1) = releaseSigner.envelope(buildJsonObject {
            put("effective_at", effectiveAt)
            put("minimum_client_version", minimum)
            put("reason", "service_shutdown")
        })

        // 13:30 at +02:00 is 11:30Z, before now.
        assertEquals(
            VerifiedRelease("release-1", "2026-06-01T13:30:00+02:00", 1, "service_shutdown"),
            CommitCore.verifyRelease(release("2026-06-01T13:30:00+02:00"), keys, now, 1),
        )
        // Half a second after now, so fractions of a second count; the refusal keeps effective_at
        // as sent.
        val deferred = refusal { CommitCore.verifyRelease(release("2026-06-01T12:00:00.5Z"), keys, now, 1) }
        assertEquals("not_effective_until", deferred.name)
        assertEquals("2026-06-01T12:00:00.5Z", deferred.details["effective_at"]!!.jsonPrimitive.content)
        // Effective, but minimum client version 2 exceeds this client's 1.
        assertEquals("client_too_old", refusal { CommitCore.verifyRelease(release("2026-06-01T11:00:00Z", 2), keys, now, 1) }.name)
    }

    @Test
    fun verifyAttestationIsBoundToTheNonce() {
        val envelope = policySigner.envelope(buildJsonObject {
            put("device_id", "device-1")
            put("nonce", "nonce-1")
            put("server_time", "2026-06-01T12:00:00Z")
            put("policy_seq", 3)
            put("commitment_status", "active")
        })
        val attestation = CommitCore.verifyAttestation(envelope, keys, "device-1", "nonce-1")
        assertEquals("2026-06-01T12:00:00Z", attestation.serverTime)
        assertEquals(3, attestation.policySeq)
        assertEquals("nonce_mismatch", refusal { CommitCore.verifyAttestation(envelope, keys, "device-1", "nonce-2") }.name)
    }

    @Test
    fun clampOfflineRuntimeKeepsADayToAWeek() {
        // Bounds are 86,400 s (one day) and 604,800 s (seven days): 60 rises to the floor, 200,000
        // stays, Long.MAX_VALUE falls to the ceiling.
        assertEquals(86_400, CommitCore.clampOfflineRuntime(60))
        assertEquals(200_000, CommitCore.clampOfflineRuntime(200_000))
        assertEquals(604_800, CommitCore.clampOfflineRuntime(Long.MAX_VALUE))
    }
}
