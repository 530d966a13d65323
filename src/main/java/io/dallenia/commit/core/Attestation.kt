package io.dallenia.commit.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Server time, policy sequence and commitment status reported by the server. */
@Serializable
data class Attestation(
    @SerialName("server_time") val serverTime: String,
    @SerialName("policy_seq") val policySeq: Long,
    @SerialName("commitment_id") val commitmentId: String? = null,
    @SerialName("commitment_status") val commitmentStatus: String,
)
