/*
 * Maps snake_case JSON to a numeric policy sequence, with server time and protection state kept as
 * plain strings.
 */
package io.dallenia.commit.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResult(
    @SerialName("policy_seq")
    val policySeq: Long,
    @SerialName("server_time")
    val serverTime: String,
    @SerialName("protection_state")
    val protectionState: String,
)
