package io.dallenia.commit.client

import io.dallenia.commit.core.CoreException
import java.io.IOException
import java.time.Duration
import java.time.Instant

/**
 * The reconciliation loop a background job calls. A single `tick` records
 * runtime, attests time, checks for a global release, refreshes the policy,
 * reports the capability snapshot in a heartbeat, republishes filter rules
 * and delivers protection events.
 *
 * Expected API, transport, decoding, enrollment and I/O failures land in
 * `errors`; any other exception is rethrown.
 */
class ProtectionEngine(
    val client: ProtectionClient,
    private val loader: RuleSetLoader,
    private val filter: FilterControl,
    val outbox: EventOutbox,
    private val environment: HostEnvironment,
    private val cache: FileBlocklistCache? = null,
    private val clock: () -> Instant = { Instant.now() },
) {
    /** How often the device re-attests its time (default: daily). */
    var attestationInterval: Duration = Duration.ofDays(1)

    /** How often the device checks for a global release (default: daily). */
    var releaseCheckInterval: Duration = Duration.ofDays(1)

    /** How often the policy is refreshed (default: hourly). */
    var policyRefreshInterval: Duration = Duration.ofHours(1)

    /** Upper bound on events per delivered batch. */
    var eventBatchSize: Int = 100

    private val events = EventCoalescer()

    var lastAttestation: Instant? = null
        private set

    var lastReleaseCheck: Instant? = null
        private set

    var lastPolicyRefresh: Instant? = null
        private set

    var publishedRules: FilterRules? = null
        private set

    /**
     * When the blocking filter was first seen lost after having been
     * configured. Sent with every capabilities snapshot until the filter is back.
     */
    var filterLostAt: Instant? = null
        private set

    /** Whether the blocking filter has ever been seen configured. */
    var filterConfiguredOnce: Boolean = false
        private set

    /** One reconciliation pass; expected failures land in the report's errors. */
    fun tick(): TickReport {
        val report = TickReport()
        val now = clock()

        // Record runtime first; this may fire an offline release.
        try {
            // This runs before the enrollment check, so runtime is recorded, and an offline
            // release can fire, even on an unenrolled device.
            report.offlineReleaseFired = client.recordRuntime(environment.monotonicSeconds)
        } catch (e: IOException) {
            report.errors += "runtime: ${e.message}"
        }

        // Unenrolled devices stop here.
        if (client.identity == null) {
            report.enrolled = false
            return report
        }

        if (due(lastAttestation, attestationInterval, now)) {
            try {
                client.attestTime()
                // The timestamp moves only on success, so a failed attestation is retried on the
                // next tick instead of after a full interval.
                lastAttestation = now
                report.attested = true
            } catch (error: Exception) {
                if (!error.isExpectedFailure()) throw error
                report.errors += "attestation: ${describe(error)}"
            }
        }

        if (due(lastReleaseCheck, releaseCheckInterval, now)) {
            try {
                report.globalRelease = client.checkGlobalRelease()
                lastReleaseCheck = now
            } catch (error: Exception) {
                if (!error.isExpectedFailure()) throw error
                report.errors += "release: ${describe(error)}"
            }
        }

        // A missing policy forces a refresh on every tick regardless of the interval, until one is
        // applied.
        if (client.effectivePolicy == null || due(lastPolicyRefresh, policyRefreshInterval, now)) {
            refreshPolicy(report, now)
        }

        // Heartbeat with the current snapshot; refresh the policy again if the answer asks for it.
        val capabilities = capabilities(report, now)
        try {
            val result = client.heartbeat(capabilities)
            report.protectionState = result.protectionState
            if (client.needsPolicyRefresh(result)) {
                refreshPolicy(report, now)
            }
        } catch (error: Exception) {
            if (!error.isExpectedFailure()) throw error
            report.errors += "heartbeat: ${describe(error)}"
        }

        // Publish rules only to a running filter, and only when they are out of date.
        val policy = client.effectivePolicy
        // filterRunning is set by capabilities(), which must run before this check; if the
        // heartbeat's second refresh changed the policy, it is read here and published in the same
        // tick.
        if (report.filterRunning && policy != null && needsPublish(policy)) {
            val (ruleSet, missingCategories) = loader.load(policy)
            val rules = FilterRules(policy, ruleSet, missingCategories, now)
            try {
                filter.publish(rules)
                publishedRules = rules
                report.rulesPublished = rules.policySeq
                report.missingCategories = missingCategories
                // Prune the cache only when no category is missing.
                if (missingCategories.isEmpty()) cache?.prune(policy.blocklistVersion)
            } catch (error: Exception) {
                if (!error.isExpectedFailure()) throw error
                report.errors += "publish: ${describe(error)}"
            }
        } else {
            // Without a publish, the report still shows which categories the rules now in the
            // filter lack.
            publishedRules?.let { report.missingCategories = it.missingCategories }
        }

        deliverEvents(report, now)
        return report
    }

    /**
     * Forces out the coalesced events and delivers the outbox; returns the
     * number of events sent, or 0 if the outbox could not be written.
     */
    fun flushEvents(): Int {
        val report = TickReport()
        // force makes the coalescer hand over events it would otherwise still be holding.
        val forced = events.take(clock(), force = true)
        try {
            outbox.append(forced)
        } catch (e: IOException) {
            // If the outbox cannot be written, nothing is delivered and the forced events go back
            // to the coalescer for a later tick.
            events.setEntries(forced + events.entries)
            return 0
        }
        deliverEvents(report, clock())
        return report.eventsSent
    }

    private fun refreshPolicy(report: TickReport, now: Instant) {
        try {
            val result = client.refreshPolicy()
            lastPolicyRefresh = now
            report.refresh = result
            if (result.outcome == RefreshOutcome.APPLIED) {
                events.record("policy_applied", "applied", null, result.policySeq, now)
            }
        } catch (error: PolicyRejectedException) {
            // A rejected policy still counts as a refresh.
            lastPolicyRefresh = now
            report.errors += "policy rejected: ${error.reason}"
            events.record(
                "policy_rejected",
                error.reason,
                null,
                client.state.client?.highestPolicySeq,
                now,
            )
        } catch (error: Exception) {
            if (!error.isExpectedFailure()) throw error
            report.errors += "policy: ${describe(error)}"
        }
    }

    private fun capabilities(report: TickReport, now: Instant): AndroidCapabilities {
        val configured = environment.filterConfigured()
        val status = filter.status()
        val running = configured && status.running
        report.filterConfigured = configured
        report.filterRunning = running

        // Track the loss only after the filter was configured once.
        if (configured) {
            filterConfiguredOnce = true
            filterLostAt = null
        } else if (filterConfiguredOnce && filterLostAt == null) {
            filterLostAt = now
        }
        if (!running) {
            // A protection_disabled event is recorded on every tick the filter is not running; the
            // coalescer decides how these are merged before they reach the outbox.
            val kind = when {
                configured -> "filter_not_running"
                filterConfiguredOnce -> "filter_disabled"
                else -> "filter_not_installed"
            }
            events.record(
                "protection_disabled", kind,
                null, client.state.client?.highestPolicySeq, now,
            )
        }
        return AndroidCapabilities(
            environment.osVersion,
            running,
            environment.usageAccessGranted,
            environment.appMonitorRunning,
            privateDnsMode = environment.privateDnsMode,
            protectionRevokedAt = filterLostAt,
        )
    }

    private fun needsPublish(policy: EffectivePolicy): Boolean {
        val rules = publishedRules
        return rules == null ||
            rules.policySeq != policy.policySeq ||
            rules.kind != policy.kind ||
            rules.committed != policy.committed ||
            // An incomplete earlier set is republished even without a policy change.
            !rules.isComplete
    }

    private fun deliverEvents(report: TickReport, now: Instant) {
        // Events taken but not written to the outbox go back to the coalescer for the next tick.
        var drained = emptyList<CoalescedEvent>()
        try {
            // Filter events are appended before coalesced ones, and both before delivery, so this
            // tick's events can go out in the same pass.
            drained = filter.takeEvents()
            outbox.append(drained)
        } catch (error: Exception) {
            if (!error.isExpectedFailure()) throw error
            events.setEntries(drained + events.entries)
            report.errors += "events: ${describe(error)}"
        }
        val due = events.take(now)
        try {
            outbox.append(due)
        } catch (e: IOException) {
            events.setEntries(due + events.entries)
            report.errors += "outbox: ${e.message}"
        }

        // The loop stops at the first failure so delivery order is kept; an undelivered batch
        // stays at the head of the outbox for the next tick.
        while (true) {
            val pending = try {
                outbox.pending()
            } catch (e: IOException) {
                report.errors += "outbox: ${e.message}"
                break
            }
            if (pending.isEmpty()) break
            // With the default size of 100, 250 pending events go out as batches of 100, 100 and
            // 50 in one pass, each removed only after it succeeds.
            val batch = pending.take(eventBatchSize)
            try {
                client.api.sendEvents(batch)
                // Only a delivered (or terminally rejected) batch leaves the outbox.
                outbox.removeFirst(batch.size)
                report.eventsSent += batch.size
            } catch (error: ApiException) {
                // Client errors other than 429 drop the batch; other failures
                // keep it for a later tick.
                if (error.status in 400..499 && error.status != 429) {
                    outbox.removeFirst(batch.size)
                }
                report.errors += "events: ${describe(error)}"
                break
            } catch (error: Exception) {
                if (!error.isExpectedFailure()) throw error
                report.errors += "events: ${describe(error)}"
                break
            }
        }
    }

    // A null timestamp makes the step due at once; with a one-hour interval, a refresh at 10:00 is
    // due again at 11:00 or later.
    private fun due(last: Instant?, interval: Duration, now: Instant): Boolean =
        last == null || Duration.between(last, now) >= interval

    // Any exception outside this list is treated as a defect and rethrown from tick instead of
    // being recorded.
    private fun Exception.isExpectedFailure(): Boolean =
        this is ApiException || this is TransportException ||
            this is DecodingException || this is NotEnrolledException ||
            this is CoreException || this is IOException || this is IllegalStateException

    private fun describe(error: Exception): String = when (error) {
        is ApiException -> "http ${error.status} ${error.code}"
        is TransportException -> "transport ${error.message}"
        is DecodingException -> "decoding ${error.message}"
        is NotEnrolledException -> "not enrolled"
        else -> error.message ?: error.javaClass.simpleName
    }
}
