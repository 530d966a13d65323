package io.dallenia.commit.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A device's id, installation id and device token. */
@Serializable
data class DeviceIdentity(
    @SerialName("device_id") val deviceId: String,
    @SerialName("installation_id") val installationId: String,
    @SerialName("device_token") val deviceToken: String,
)
