/*
 * Serializable holder for two integer counts, accepted and deduplicated.
 */
package io.dallenia.commit.client

import kotlinx.serialization.Serializable

@Serializable
data class EventBatchResult(val accepted: Int, val deduplicated: Int)
