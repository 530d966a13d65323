package io.dallenia.commit.client

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Filter rules derived from a single policy snapshot plus the blocklist entries resolved for it.
 * Persisted via [FilterRulesStore].
 */
@Serializable
data class FilterRules(
    @SerialName("policy_seq") val policySeq: Long = 0,
    val kind: String = "none",
    val committed: Boolean = false,
    @SerialName("blocklist_version") val blocklistVersion: Long = 0,
    val categories: List<String> = emptyList(),
    /** Categories whose blocklist couldn't be resolved. */
    @SerialName("missing_categories") val missingCategories: List<String> = emptyList(),
    @SerialName("generated_at") val generatedAt: String = "1970-01-01T00:00:00Z",
    @SerialName("rule_set") val ruleSet: RuleSet = RuleSet(),
) {
    /**
     * Copies the snapshot's fields unchanged and stamps the build time as RFC 3339 text. A
     * category listed in missing stays in categories as well, so isComplete is the only signal
     * that some blocklist is absent.
     */
    constructor(
        policy: EffectivePolicy,
        ruleSet: RuleSet,
        missing: List<String>,
        at: Instant,
    ) : this(
        policySeq = policy.policySeq,
        kind = policy.kind,
        committed = policy.committed,
        blocklistVersion = policy.blocklistVersion,
        categories = policy.categories,
        missingCategories = missing,
        generatedAt = Rfc3339.format(at),
        ruleSet = ruleSet,
    )

    /** True when no category's blocklist is missing. */
    val isComplete: Boolean get() = missingCategories.isEmpty()

    /**
     * Every field has a default, so Empty is the "none" kind at sequence 0 with an epoch
     * timestamp. The same defaults fill any field absent from stored JSON.
     */
    companion object {
        val Empty = FilterRules()
    }
}
