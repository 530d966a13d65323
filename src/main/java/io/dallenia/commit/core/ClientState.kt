package io.dallenia.commit.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The client's durable commitment state: the highest-seq policy applied,
 * carried across verification calls. Consumers treat [policyBytes] as opaque.
 */
@Serializable
public data class ClientState(
    @SerialName("device_id") val deviceId: String,
    @SerialName("installation_id") val installationId: String,
    // 0 means no policy has ever been applied.
    @SerialName("highest_policy_seq") val highestPolicySeq: Long = 0,
    val policy: JsonObject? = null,
    @SerialName("policy_bytes") val policyBytes: String? = null,
)
