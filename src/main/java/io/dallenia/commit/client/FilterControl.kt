package io.dallenia.commit.client

/** Control surface over the filter. */
interface FilterControl {
    /** Publish the given rules to the filter. */
    fun publish(rules: FilterRules)

    /** Current filter status. */
    fun status(): FilterStatus

    /** Take the buffered events. */
    fun takeEvents(): List<CoalescedEvent>
}
