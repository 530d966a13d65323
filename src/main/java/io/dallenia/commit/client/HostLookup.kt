package io.dallenia.commit.client

import java.time.Duration
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Decides what to do about a host that reached the screen.
 *
 * Returns immediately, always: a cache miss starts a lookup in the background and passes.
 * A lookup that fails passes too, and its result is cached for [failureTtl].
 */
public class HostLookup(
    private val api: DeviceApi,
    private val clock: () -> Instant = { Instant.now() },
    /** How long a verdict is held when the server gives no cache time. */
    private val ttl: Duration = Duration.ofDays(1),
    /** How long a failed lookup is held. */
    private val failureTtl: Duration = Duration.ofMinutes(5),
    private val executor: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "commit-lookup").apply { isDaemon = true }
    },
) {
    private val entries = ConcurrentHashMap<String, Entry>()
    private val inFlight = ConcurrentHashMap<String, Future<HostVerdict?>>()

    /**
     * The categories the server currently blocks.
     */
    @Volatile
    public var categories: Set<String> = emptySet()

    /** Whether any category other than `custom` is blocked, so a lookup is worth making. */
    public val active: Boolean get() = categories.any { it != "custom" }

    /**
     * The decision for [host] right now, never blocking.
     *
     * A miss starts a lookup and answers [HostDecision.Pass]. A failed lookup caches a pass
     * for [failureTtl].
     */
    public fun decide(host: String): HostDecision {
        val site = Site.of(host) ?: return HostDecision.Pass
        if (!active) return HostDecision.Pass

        // A cached null verdict, from a failed lookup, also lands here and passes until it
        // expires.
        fresh(site)?.let { return apply(it.verdict) }
        start(site)
        return HostDecision.Pass
    }

    /** Forget every cached verdict. */
    public fun clear() {
        entries.clear()
    }

    private fun fresh(site: String): Entry? {
        val entry = entries[site] ?: return null
        if (entry.expiresAt.isAfter(clock())) return entry
        // Removes only this stale entry, so one a finished lookup stored meanwhile is kept.
        entries.remove(site, entry)
        return null
    }

    private fun apply(verdict: HostVerdict?): HostDecision {
        // A verdict without a category passes even if marked blocked.
        val category = verdict?.category ?: return HostDecision.Pass
        if (!verdict.blocked) return HostDecision.Pass
        // The category must still be blocked now; a verdict cached before the set changed passes.
        return if (category in categories) HostDecision.block(category) else HostDecision.Pass
    }

    private fun holds(verdict: HostVerdict?): Duration {
        if (verdict == null) return failureTtl
        val cache = verdict.cacheSeconds ?: return ttl

        // The server's figure, clamped to between a minute and a day.
        return Duration.ofSeconds(cache.toLong().coerceIn(60, 86_400))
    }

    private fun start(site: String) {
        // A finished future is dropped so the site can be looked up again once its entry expires.
        inFlight[site]?.let {
            if (!it.isDone) return
            inFlight.remove(site, it)
        }

        // computeIfAbsent keeps two callers racing on one site to a single submitted lookup.
        inFlight.computeIfAbsent(site) {
            executor.submit(
                Callable {
                    val verdict = try {
                        api.lookupHost(site)
                    } catch (_: ApiException) {
                        null
                    } catch (_: TransportException) {
                        null
                    } catch (_: DecodingException) {
                        null
                    }
                    // Stored whether the lookup failed or not, so a failing server is asked at
                    // most once per failureTtl per site.
                    entries[site] = Entry(verdict, clock() + holds(verdict))
                    verdict
                },
            )
        }
    }

    private class Entry(val verdict: HostVerdict?, val expiresAt: Instant)
}
