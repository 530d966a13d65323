package io.dallenia.commit.client

import io.dallenia.commit.core.ClientState
import io.dallenia.commit.core.CommitCore
import io.dallenia.commit.core.CoreException
import io.dallenia.commit.core.PinnedKeys
import io.dallenia.commit.core.PolicyOutcome
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Device-side protocol client. Network, storage and clock are injected.
 */
class ProtectionClient(
    val api: DeviceApi,
    private val store: StateStore,
    val keys: PinnedKeys,
    /** The client version reported in heartbeats. */
    val clientVersion: String,
    private val clock: () -> Instant = { Instant.now() },
    private val nonces: () -> String = { randomNonce() },
) {
    var state: ProtectionState = store.load() ?: ProtectionState()
        private set

    val identity: DeviceIdentity? get() = state.identity
    val effectivePolicy: EffectivePolicy?
        get() = state.client?.policy?.let {
            EffectivePolicy(it, offlineReleased = state.offlineReleasedAt != null)
        }

    /** Enrolls with a setup code. The installation id is created once and kept. */
    fun enroll(code: String, name: String): DeviceIdentity {
        // Saved before the network call so a failed or retried enrollment reuses the same
        // installation id instead of minting a new one.
        val installationId = state.installationId ?: UUID.randomUUID().toString()
        state.installationId = installationId
        store.save(state)
        val result = api.enroll(code, Platform.ANDROID, name, installationId)
        val identity = DeviceIdentity(result.deviceId, installationId, result.deviceToken)
        state.identity = identity
        state.client = ClientState(result.deviceId, installationId)
        state.offlineReleasedAt = null // fresh commitment state: not offline-released
        touchServer()
        store.save(state)
        return identity
    }

    /**
     * Fetches the policy, verifies and applies it. Acknowledges only a policy that was newly
     * applied; an ignored delivery is not stored or acknowledged.
     */
    fun refreshPolicy(): RefreshResult {
        val beforeClient = state.client ?: throw NotEnrolledException()
        state.identity ?: throw NotEnrolledException()
        // Zero means no policy is held yet, so no sequence is sent and the server returns a full
        // envelope.
        val fetch = api.fetchPolicy(beforeClient.highestPolicySeq.takeIf { it > 0 })
        if (fetch.notModified) {
            touchServer(); store.save(state)
            return RefreshResult(RefreshOutcome.UNCHANGED, beforeClient.highestPolicySeq)
        }
        val (nextClient, outcome) = try {
            // The envelope is present whenever notModified is false; a missing one fails here with
            // a null-pointer error, not a CoreException.
            CommitCore.applyPolicy(beforeClient, fetch.envelopeJson!!, keys)
        } catch (e: CoreException) {
            // The rejection is persisted before rethrowing so it survives a restart; only a later
            // newer policy clears it.
            state.lastRejectedPolicy = e.name
            store.save(state)
            throw PolicyRejectedException(e.name)
        }
        touchServer()
        if (outcome == PolicyOutcome.IGNORED) {
            // Nothing new: no acknowledgement; only the server-contact clock advances.
            store.save(state)
            return RefreshResult(RefreshOutcome.IGNORED, beforeClient.highestPolicySeq)
        }

        state.client = nextClient
        state.offlineReleasedAt = null            // a genuinely newer policy resets the offline leniency
        state.lastRejectedPolicy = null           // a genuinely newer policy resolves a prior rejection
        store.save(state)

        // Acknowledged only after the new client state is saved, so a failed acknowledgement never
        // loses an applied policy; the next refresh sees the same seq and reports it ignored or
        // unchanged.
        api.acknowledgePolicy(nextClient.highestPolicySeq, clock())
        return RefreshResult(RefreshOutcome.APPLIED, nextClient.highestPolicySeq)
    }

    /** Obtains a fresh attestation with a single-use nonce and advances the high-water mark. */
    fun attestTime(): Instant {
        val identity = state.identity ?: throw NotEnrolledException()
        val nonce = nonces()
        val attestation = api.requestTimeAttestation(nonce)
        val verified = CommitCore.verifyAttestation(attestation, keys, identity.deviceId, nonce)
        val serverTime = Rfc3339.parse(verified.serverTime)
            ?: throw DecodingException("attestation server_time")
        val high = Rfc3339.parse(state.trustedTimeHighWater)
        // The high-water mark only moves forward; an older server time is returned to the caller
        // but never lowers the stored mark.
        if (high == null || serverTime.isAfter(high)) {
            state.trustedTimeHighWater = Rfc3339.format(serverTime)
        }
        touchServer()
        store.save(state)
        return serverTime
    }

    /** The trusted-time high-water mark. */
    val trustedTimeHighWater: Instant?
        get() = Rfc3339.parse(state.trustedTimeHighWater)

    // --- Signed global release ---

    /** One poll of the signed-release endpoint. A verified envelope is recorded; one that is
     *  not yet effective is returned as `Deferred`. */
    fun checkGlobalRelease(): ReleaseDecision {
        val envelope = api.fetchGlobalRelease() ?: return ReleaseDecision.None
        return try {
            val release = CommitCore.verifyRelease(
                envelope, keys, clock(), PROTOCOL_CLIENT_VERSION,
            )
            // Recording a release replaces any earlier record; the state is saved only after
            // verification succeeds.
            state.globalRelease = GlobalReleaseRecord(
                keyId = release.keyId,
                reason = release.reason,
                effectiveAt = release.effectiveAt,
                recordedAt = Rfc3339.format(clock()),
            )
            store.save(state)
            ReleaseDecision.Released(release.reason, release.effectiveAt)
        } catch (e: CoreException) {
            // A release that is not yet effective is deferred rather than discarded.
            val effectiveAt = (e.details["effective_at"] as? JsonPrimitive)?.contentOrNull
            // Only a not-yet-effective release carrying a string effective_at is deferred; any
            // other failure, including a deferral without that detail, is reported as invalid.
            if (e.name == "not_effective_until" && effectiveAt != null) {
                ReleaseDecision.Deferred(effectiveAt)
            } else ReleaseDecision.Invalid(e.name)
        }
    }

    /** Whether this installation has recorded a verified global release. */
    val globallyReleased: Boolean
        get() = state.globalRelease != null

    fun heartbeatFacts(capabilities: AndroidCapabilities): HeartbeatFacts = HeartbeatFacts(
        clientVersion = clientVersion,
        osVersion = capabilities.osVersion,
        acknowledgedPolicySeq = state.client?.highestPolicySeq ?: 0L,
        policyValid = state.client?.policy != null,
        vpnActive = capabilities.vpnActive,
        usageAccessActive = capabilities.usageAccessActive,
        appMonitorActive = capabilities.appMonitorActive,
        accessibilityActive = capabilities.accessibilityActive,
        privateDnsMode = capabilities.privateDnsMode,
        integrityState = capabilities.integrityState,
        integrityCheckedAt = capabilities.integrityCheckedAt?.let(Rfc3339::format),
        revocations = HeartbeatFacts.Revocations(
            vpnRevokedAt = capabilities.vpnRevokedAt?.let(Rfc3339::format),
            usageAccessRevokedAt = capabilities.usageAccessRevokedAt?.let(Rfc3339::format),
            protectionRevokedAt = capabilities.protectionRevokedAt?.let(Rfc3339::format),
        ),
    )

    /**
     * Sends a heartbeat and returns the server's result. Use [needsPolicyRefresh] on it to
     * learn whether the server holds a newer policy than this client has verified.
     */
    fun heartbeat(capabilities: AndroidCapabilities): HeartbeatResult {
        state.identity ?: throw NotEnrolledException()
        // Facts are built from current state, so highestSeq reflects the last policy applied, not
        // merely fetched.
        val result = api.heartbeat(heartbeatFacts(capabilities))
        touchServer()
        store.save(state)
        return result
    }

    /** True when the Worker reports a policy this device has not verified: fetch now. */
    fun needsPolicyRefresh(result: HeartbeatResult): Boolean =
        result.policySeq > (state.client?.highestPolicySeq ?: 0L)

    /**
     * Feeds an observation from this boot's monotonic clock. Returns true exactly when this
     * call is the one that marks the device as offline-released.
     */
    fun recordRuntime(monotonicSeconds: Long): Boolean {
        val effective = effectivePolicy
        // Only a committed policy supplies a lock end; otherwise null is passed through.
        val lockedUntil = effective?.takeIf { it.committed }?.lockedUntil?.let(Rfc3339::parse)
        state.offlineRelease.record(monotonicSeconds, clock(), lockedUntil)
        // True only on the first crossing of the threshold; once offlineReleasedAt is set, later
        // calls return false until a newer policy or enrollment clears it.
        val justReleased = effective?.committed == true &&
            state.offlineReleasedAt == null &&
            state.offlineRelease.due(effective.offlineReleaseRuntimeSeconds)
        // The release moment uses the injected clock, not the monotonic seconds, so it is
        // comparable with other stored timestamps.
        if (justReleased) state.offlineReleasedAt = Rfc3339.format(clock())
        store.save(state)
        return justReleased
    }

    /**
     * Records contact with the server and resets the offline-runtime window.
     */
    private fun touchServer() {
        state.lastServerContact = Rfc3339.format(clock())
        // Any successful server contact restarts the offline window, so offline release needs a
        // continuous run without contact.
        state.offlineRelease.reset()
    }

    companion object {
        const val PROTOCOL_CLIENT_VERSION = 1

        fun randomNonce(): String {
            // 32 random bytes encode to 43 URL-safe Base64 characters with no padding.
            val bytes = ByteArray(32)
            // A new SecureRandom per call keeps nonces single-use and unpredictable without shared
            // state.
            SecureRandom().nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
    }
}
