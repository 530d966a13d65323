package io.dallenia.commit.core

import kotlinx.serialization.Serializable

/** One pinned key entry. */
@Serializable
public data class PinnedKey(
    val id: String,
    val `public`: String,
    val state: String? = null,
)
