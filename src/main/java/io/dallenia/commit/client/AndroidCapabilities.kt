/*
 * Holds a snapshot of device state: OS version, which protections are active, private DNS mode and
 * integrity state; optional instants default to null.
 */
package io.dallenia.commit.client

import java.time.Instant

data class AndroidCapabilities(
    val osVersion: String,
    val vpnActive: Boolean,
    val usageAccessActive: Boolean,
    val appMonitorActive: Boolean,
    val accessibilityActive: Boolean = false,
    val privateDnsMode: String = "unknown",
    val integrityState: String = "unavailable",
    val integrityCheckedAt: Instant? = null,
    val vpnRevokedAt: Instant? = null,
    val usageAccessRevokedAt: Instant? = null,
    val protectionRevokedAt: Instant? = null,
)
