package io.dallenia.commit.client

import io.dallenia.commit.core.CommitCore
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Accumulates elapsed monotonic seconds toward an offline release.
 */
@Serializable
class OfflineReleaseAccumulator {
    @SerialName("accumulated_seconds") var accumulatedSeconds: Long = 0
    @SerialName("last_monotonic_seconds") var lastMonotonicSeconds: Long? = null

    /** Reset the clock baseline and the accumulator. */
    fun reset() {
        accumulatedSeconds = 0
        lastMonotonicSeconds = null
    }

    /**
     * Advance the accumulator. Elapsed time is credited only once localNow has reached
     * lockedUntil. Backward monotonic jumps re-baseline without crediting.
     */
    fun record(monotonicSeconds: Long, localNow: Instant, lockedUntil: Instant?) {
        val last = lastMonotonicSeconds
        // Baseline advances on every call, even when nothing is credited, so uncredited gaps are
        // never counted later.
        lastMonotonicSeconds = monotonicSeconds
        // The first call, a backward jump, a null lockedUntil, or a time still before it credits
        // nothing.
        if (last != null && monotonicSeconds >= last && lockedUntil != null && localNow >= lockedUntil) {
            // Example: last 100, now 160, lock passed, adds 60 seconds.
            accumulatedSeconds += monotonicSeconds - last
        }
    }

    /** Has the accumulated offline time reached the release threshold? */
    fun due(offlineReleaseRuntimeSeconds: Long): Boolean =
        accumulatedSeconds >= CommitCore.clampOfflineRuntime(offlineReleaseRuntimeSeconds)
}
