/*
 * Serializable, versioned set of block rules grouped under one category.
 */
package io.dallenia.commit.client

import kotlinx.serialization.Serializable

@Serializable data class Blocklist(val category: String, val version: Long, val rules: List<BlockRule>)
