package io.dallenia.commit.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pinned key bundle structure. */
@Serializable
public data class PinnedKeys(
    @SerialName("policy_keys") val policyKeys: List<PinnedKey>,
    @SerialName("release_keys") val releaseKeys: List<PinnedKey>,
)
