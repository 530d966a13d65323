package io.dallenia.commit.client

import kotlinx.serialization.Serializable

/**
 * What to do about a host reaching the screen.
 */
@Serializable
public data class HostDecision(
    val kind: Kind,
    /** Set when [kind] is [Kind.BLOCK]. */
    val category: String? = null,
) {
    public enum class Kind {
        /** A blocked category, carried in [HostDecision.category]. */
        BLOCK,

        /** A blocked custom domain; there is no category to show. */
        BLOCK_CUSTOM,

        /** Allowed. */
        ALLOW,

        /** Passes without a block. */
        PASS,
    }

    /**
     * Both block kinds count, so callers need not check for a category before blocking a custom
     * domain.
     */
    public val isBlocked: Boolean get() = kind == Kind.BLOCK || kind == Kind.BLOCK_CUSTOM

    public companion object {
        public fun block(category: String): HostDecision = HostDecision(Kind.BLOCK, category)
        /**
         * These are shared single instances, which equality as a data class makes interchangeable
         * with fresh ones.
         */
        public val BlockCustom: HostDecision = HostDecision(Kind.BLOCK_CUSTOM)
        public val Allow: HostDecision = HostDecision(Kind.ALLOW)
        public val Pass: HostDecision = HostDecision(Kind.PASS)
    }
}
