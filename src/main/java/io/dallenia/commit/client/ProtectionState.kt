/*
 * Holds one installation's protection record as a mutable serializable class; JSON keys use
 * snake_case names, times are kept as strings, and every field has a default, so a blank state
 * needs no arguments.
 */
package io.dallenia.commit.client

import io.dallenia.commit.core.ClientState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Protection state of this installation. */
@Serializable
data class ProtectionState(
    @SerialName("installation_id") var installationId: String? = null,
    var identity: DeviceIdentity? = null,
    var client: ClientState? = null,
    @SerialName("trusted_time_high_water") var trustedTimeHighWater: String? = null,
    @SerialName("last_server_contact") var lastServerContact: String? = null,
    @SerialName("last_rejected_policy") var lastRejectedPolicy: String? = null,
    @SerialName("offline_release") var offlineRelease: OfflineReleaseAccumulator = OfflineReleaseAccumulator(),
    @SerialName("offline_released_at") var offlineReleasedAt: String? = null,
    @SerialName("global_release") var globalRelease: GlobalReleaseRecord? = null,
) {
    /**
     * Round-trips through ApiJson's JSON codec, so the copy's nested mutable objects are new
     * instances, not shared with this one.
     */
    fun copyDeep(): ProtectionState =
        ApiJson.json.decodeFromString(ProtectionState.serializer(), ApiJson.json.encodeToString(ProtectionState.serializer(), this))
}
