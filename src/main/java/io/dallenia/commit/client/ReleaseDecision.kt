package io.dallenia.commit.client

/**
 * The release decision.
 */
sealed class ReleaseDecision {
    /** Release is deferred until [effectiveAt]. */
    data class Deferred(val effectiveAt: String) : ReleaseDecision()
    /** Released for [reason], effective at [effectiveAt]. */
    data class Released(val reason: String, val effectiveAt: String) : ReleaseDecision()
    /** No decision. */
    data object None : ReleaseDecision()
    /** The decision could not be established; [error] describes why. */
    data class Invalid(val error: String) : ReleaseDecision()
}
