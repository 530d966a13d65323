/*
 * Describes a client's status report as a serializable record, mapping each property to a
 * snake_case key for kotlinx.serialization, with an optional nested group of revocation
 * timestamps.
 */
package io.dallenia.commit.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults are required when decoding; the later ones fall back to false,
 * "unknown", "unavailable" or null if their key is absent.
 */
@Serializable
data class HeartbeatFacts(
    @SerialName("client_version") val clientVersion: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("acknowledged_policy_seq") val acknowledgedPolicySeq: Long,
    @SerialName("policy_valid") val policyValid: Boolean,
    @SerialName("vpn_active") val vpnActive: Boolean,
    @SerialName("usage_access_active") val usageAccessActive: Boolean,
    @SerialName("app_monitor_active") val appMonitorActive: Boolean,
    @SerialName("accessibility_active") val accessibilityActive: Boolean = false,
    @SerialName("private_dns_mode") val privateDnsMode: String = "unknown",
    @SerialName("integrity_state") val integrityState: String = "unavailable",
    @SerialName("integrity_checked_at") val integrityCheckedAt: String? = null,
    val revocations: Revocations? = null,
) {
    /**
     * Each timestamp is kept as a raw string and is null when its key is absent.
     */
    @Serializable
    data class Revocations(
        @SerialName("vpn_revoked_at") val vpnRevokedAt: String? = null,
        @SerialName("usage_access_revoked_at") val usageAccessRevokedAt: String? = null,
        @SerialName("protection_revoked_at") val protectionRevokedAt: String? = null,
    )
}
