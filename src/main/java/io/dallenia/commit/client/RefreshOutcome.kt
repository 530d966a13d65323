/*
 * Lists the three results a refresh can report to callers.
 */
package io.dallenia.commit.client

enum class RefreshOutcome {
    UNCHANGED,
    APPLIED,
    IGNORED,
}
