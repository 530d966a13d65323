package io.dallenia.commit.client

/**
 * The device facts a check needs.
 */
public interface HostEnvironment {
    /** Whether the filter is configured. */
    public fun filterConfigured(): Boolean

    /** Whether the app watcher is running. */
    public val appMonitorRunning: Boolean

    /** Whether the user has granted usage access. */
    public val usageAccessGranted: Boolean

    /** The OS version, as Android reports it. */
    public val osVersion: String

    /** The configured Private DNS mode. */
    public val privateDnsMode: String

    /** A monotonic clock, in seconds. */
    public val monotonicSeconds: Long
}
