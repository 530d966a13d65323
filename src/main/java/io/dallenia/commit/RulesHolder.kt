package io.dallenia.commit

import android.util.Log
import io.dallenia.commit.client.CoalescedEvent
import io.dallenia.commit.client.DnsMessage
import io.dallenia.commit.client.DnsQuestion
import io.dallenia.commit.client.EventCoalescer
import io.dallenia.commit.client.FilterControl
import io.dallenia.commit.client.FilterRules
import io.dallenia.commit.client.FilterRulesStore
import io.dallenia.commit.client.FilterStatus
import io.dallenia.commit.client.HostDecision
import io.dallenia.commit.client.HostLookup
import io.dallenia.commit.client.PendingEventsStore
import io.dallenia.commit.client.Rfc3339
import io.dallenia.commit.client.RuleSet
import java.time.Instant

/**
 * Holds the live filter rules, the host lookup and the pending spectator
 * events, shared by the DNS and TCP decision paths.
 *
 * Seeded from disk on [attach], replaced wholesale on [publish], and
 * persisted after every change.
 */
object RulesHolder : FilterControl {
    private var store: FilterRulesStore? = null

    @Volatile
    private var lookup: HostLookup? = null

    /** When filtering started; null while inactive. */
    @Volatile
    var startedAt: Instant? = null

    private var document: FilterRules = FilterRules.Empty

    private val events = EventCoalescer()

    /** Pending events on disk; null until [attach]. */
    private var pending: PendingEventsStore? = null

    /**
     * Wire the on-disk stores and seed from them. A rule set that fails to
     * load falls back to the empty one.
     */
    @Synchronized
    internal fun attach(store: FilterRulesStore, pending: PendingEventsStore) {
        this.store = store
        this.pending = pending
        // A rule set that throws or loads as null leaves filtering on the empty rules rather than
        // failing attach.
        document = runCatching { store.load() }.getOrNull() ?: FilterRules.Empty
        events.setEntries(pending.load())
    }

    private fun persistEvents() {
        // Before attach this does nothing; a failed save is swallowed so a disk error never breaks
        // a DNS or TCP decision.
        pending?.let { runCatching { it.save(events.entries) } }
    }

    /**
     * Decide a DNS query and, for a blocked name, coalesce a
     * bypass_attempted spectator event.
     */
    @Synchronized
    fun decideDns(question: DnsQuestion): HostDecision {
        val decision = DnsMessage.decision(question, document.ruleSet)
        when (decision.kind) {
            HostDecision.Kind.BLOCK -> {
                // Built-in blocks carry the category; custom-rule blocks below record a null
                // category.
                events.record("bypass_attempted", "blocked_dns_query", decision.category, document.policySeq, Instant.now())
            }
            HostDecision.Kind.BLOCK_CUSTOM -> {
                events.record("bypass_attempted", "blocked_custom_rule", null, document.policySeq, Instant.now())
            }
            HostDecision.Kind.ALLOW, HostDecision.Kind.PASS -> {}
        }
        // Only blocked answers change the counters, so allowed and passed queries skip the disk
        // write.
        if (decision.isBlocked) persistEvents()
        return decision
    }

    @Synchronized
    fun currentRules(): RuleSet = document.ruleSet

    /** Attach the on-device host lookup and hand it the current categories. */
    @Synchronized
    fun attachLookup(lookup: HostLookup) {
        this.lookup = lookup
        lookup.categories = document.categories.toSet()
    }

    /**
     * Decide a DNS question against the on-device host lookup; a blocked
     * answer is recorded as a bypass_attempted event.
     */
    fun decideRemoteDns(question: DnsQuestion): HostDecision {
        // Only class IN (1) and ANY (255) questions are looked up; others pass.
        if (question.klass != 1 && question.klass != 255) return HostDecision.Pass
        // Without an attached lookup every name passes.
        val decision = lookup?.decide(question.name) ?: return HostDecision.Pass
        // The lookup runs outside the lock; only recording the block takes it.
        if (decision.isBlocked) recordRemoteDnsBlock(decision)
        return decision
    }

    @Synchronized
    private fun recordRemoteDnsBlock(decision: HostDecision) {
        events.record("bypass_attempted", "blocked_dns_query", decision.category, document.policySeq, Instant.now())
        persistEvents()
    }

    /** Decide a name against the on-device host lookup without recording anything. */
    fun decideRemote(name: String): HostDecision {
        return lookup?.decide(name) ?: HostDecision.Pass
    }

    /** Coalesce a launch event for an app we covered. */
    @Synchronized
    fun recordAppBlock(decision: HostDecision) {
        events.recordAppLaunch(decision, document.policySeq, Instant.now())
        persistEvents()
        Log.i("CommitProtection", "covered a blocked app (${decision.category ?: "custom rule"}); pending events=${events.pendingCount}")
    }

    /** Coalesce an event for a blocked connection. */
    @Synchronized
    fun recordTcpBlock(decision: HostDecision) {
        events.recordBlock(decision, document.policySeq, Instant.now())
        persistEvents()
        Log.i("CommitProtection", "reset a connection to a blocked host (${decision.category ?: "custom rule"}); pending events=${events.pendingCount}")
    }

    /** The snapshot the `status` request returns. */
    @Synchronized
    override fun status(): FilterStatus =
        FilterStatus(
            startedAt != null,
            document.policySeq,
            document.blocklistVersion,
            startedAt?.let { Rfc3339.format(it) },
            events.pendingCount,
        )

    /**
     * Swap in a fresh published rule set and persist it. Never replaces a
     * higher policy_seq with a lower one.
     */
    @Synchronized
    override fun publish(rules: FilterRules) {
        // An equal policy_seq is accepted, so republishing the same rules is allowed.
        if (rules.policySeq < document.policySeq) {
            error("policy_seq ${rules.policySeq} is below the ${document.policySeq} in force")
        }
        document = rules
        // Keeps the host lookup's categories in step with the rules now in force.
        lookup?.categories = rules.categories.toSet()
        // The new rules stay live even if saving them fails.
        runCatching { store?.save(rules) }
    }

    /** Drain the coalesced counters for a spectator flush. */
    @Synchronized
    override fun takeEvents(): List<CoalescedEvent> {
        val drained = events.take(Instant.now())
        // Persist only when something was drained, so an empty flush writes nothing.
        if (drained.isNotEmpty()) persistEvents()
        return drained
    }
}
