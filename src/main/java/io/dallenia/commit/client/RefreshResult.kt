package io.dallenia.commit.client

/**
 * The outcome of a refresh, together with the policy sequence number it was reported with.
 */
data class RefreshResult(
    val outcome: RefreshOutcome,
    val policySeq: Long,
)
