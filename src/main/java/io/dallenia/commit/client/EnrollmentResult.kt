/*
 * Holds the enrollment response, mapping the JSON keys device_id, device_token and policy_seq onto
 * Kotlin properties.
 */
package io.dallenia.commit.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentResult(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_token") val deviceToken: String,
    @SerialName("policy_seq") val policySeq: Long,
)
