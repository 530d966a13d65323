package io.dallenia.commit.client

import java.time.Duration
import java.time.Instant

/**
 * Counts events into buckets keyed by type, reason, category and policy seq. A bucket's window
 * runs from its first event to its last; [take] hands over the buckets whose window opened at
 * least five minutes ago.
 */
class EventCoalescer {
    /** One bucket, as [PendingEventsStore] persists it and as it is handed over. */
    typealias Entry = CoalescedEvent

    /**
     * Each key has exactly one bucket, and buckets are kept in the order their keys first
     * appeared.
     */
    private val buckets = mutableListOf<Entry>()

    /**
     * This is a snapshot: later records don't change a list that was already returned.
     */
    val entries: List<Entry> get() = buckets.toList()

    /** Events held, summed over the buckets. */
    val pendingCount: Int get() = buckets.sumOf { it.count }

    /**
     * This replaces every bucket, and take() relies on that.
     */
    fun setEntries(entries: List<Entry>) {
        buckets.clear()
        buckets.addAll(entries)
    }

    fun record(type: String, reason: String, category: String?, policySeq: Long?, at: Instant) {
        // take() parses windowStart back with Instant.parse, so the stamp must stay in a form it
        // reads.
        val stamp = Rfc3339.format(at)
        val index = buckets.indexOfFirst {
            // A null category or seq matches only a bucket whose field is also null.
            it.type == type && it.reason == reason && it.category == category && it.policySeq == policySeq
        }
        if (index < 0) {
            buckets += Entry(type, reason, category, policySeq, stamp, stamp, 1)
        } else {
            // windowStart keeps the first event's stamp, so later events never delay the
            // hand-over.
            buckets[index] = buckets[index].let { it.copy(windowEnd = stamp, count = it.count + 1) }
        }
    }

    /** A connection reset for a blocked host; a custom block is named as decideDns names it. */
    fun recordBlock(decision: HostDecision, policySeq: Long?, at: Instant) {
        val reason =
            if (decision.kind == HostDecision.Kind.BLOCK_CUSTOM) "blocked_custom_rule" else "blocked_connection"
        record("bypass_attempted", reason, decision.category, policySeq, at)
    }

    /** A blocked app brought to the foreground and covered. */
    fun recordAppLaunch(decision: HostDecision, policySeq: Long?, at: Instant) {
        record("bypass_attempted", "blocked_app_launch", decision.category, policySeq, at)
    }

    /** Hands over and drops the buckets due at [now]; with [force], all of them. */
    fun take(now: Instant, force: Boolean = false): List<CoalescedEvent> {
        val (due, kept) = buckets.partition {
            // For example, a bucket opened at 10:00 is due from 10:05 inclusive, because isAfter
            // is false when the times are equal.
            force || !Instant.parse(it.windowStart).plus(WINDOW).isAfter(now)
        }
        // Only the kept buckets remain, so a bucket is never handed over twice.
        setEntries(kept)
        return due
    }

    private companion object {
        val WINDOW: Duration = Duration.ofMinutes(5)
    }
}
