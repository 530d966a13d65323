/*
 * Holds four release fields, mapped by kotlinx.serialization to snake_case keys except reason.
 */
package io.dallenia.commit.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding does not parse or validate effectiveAt; it stays a raw string.
 */
@Serializable
data class VerifiedRelease(
    @SerialName("key_id") val keyId: String,
    @SerialName("effective_at") val effectiveAt: String,
    @SerialName("minimum_client_version") val minimumClientVersion: Long,
    val reason: String,
)
