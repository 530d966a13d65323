package io.dallenia.commit.client

public data class PolicyFetch(
    /** True when the server reported no change: keep the cached policy. */
    val notModified: Boolean,
    /** The envelope JSON as fetched, or null. */
    val envelopeJson: String?,
    /** The ETag for the next conditional GET. */
    val etag: String?,
) {
    internal companion object {
        /**
         * Shared result for a not-modified reply; it has no etag, so callers keep the previous
         * one.
         */
        val Unchanged = PolicyFetch(notModified = true, envelopeJson = null, etag = null)
    }
}
