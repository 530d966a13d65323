package io.dallenia.commit.core

/** Outcome of applying a policy. */
public enum class PolicyOutcome {
    /**
     * Reordering these entries changes their ordinal values and default ordering.
     */
    APPLIED, IGNORED
}
