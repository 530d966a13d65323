/*
 * Mutable record of one watchdog tick, with every field starting from a default (enrolled true,
 * counts zero, results null) until the tick sets it.
 */
package io.dallenia.commit.client

/** What a watchdog tick observed and did. */
class TickReport {
    var enrolled: Boolean = true
    var attested: Boolean = false
    var globalRelease: ReleaseDecision? = null
    var refresh: RefreshResult? = null
    var protectionState: String? = null
    var filterConfigured: Boolean = false
    var filterRunning: Boolean = false
    var rulesPublished: Long? = null
    var missingCategories: List<String> = emptyList()
    var eventsSent: Int = 0
    var offlineReleaseFired: Boolean = false
    /**
     * The list itself is fixed, so errors are appended rather than reassigned.
     */
    val errors = mutableListOf<String>()
}
