/*
 * Immutable snapshot of whether filtering runs, with its policy and blocklist versions.
 */
package io.dallenia.commit.client

data class FilterStatus(
    val running: Boolean,
    val policySeq: Long,
    val blocklistVersion: Long,
    val startedAt: String? = null,
    val pendingEvents: Int = 0,
)
