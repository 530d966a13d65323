/*
 * Carries a key id, reason and two timestamps, mapped from snake_case JSON fields; the times stay
 * unparsed strings.
 */
package io.dallenia.commit.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GlobalReleaseRecord(
    @SerialName("key_id")
    val keyId: String,
    val reason: String,
    @SerialName("effective_at")
    val effectiveAt: String,
    @SerialName("recorded_at")
    val recordedAt: String,
)
