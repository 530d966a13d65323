/*
 * Reads an applied policy JSON object into typed fields, falling back to defaults when keys are
 * missing or mistyped. Property initializers run top to bottom, so kind is settled before
 * committed, and committed is set before the init block reads it. Categories and custom rules each
 * merge the policy's set with manual additions, drop duplicates and sort. The locked lists hold
 * only the policy's own set and stay empty unless committed.
 */
package io.dallenia.commit.client

import io.dallenia.commit.core.CommitCore
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * An applied policy JSON object read into typed fields. Categories and custom
 * rules are the policy's set plus manual additions; when committed, the
 * policy's own set is also exposed as locked.
 */
class EffectivePolicy(policy: JsonObject, offlineReleased: Boolean) {
    val policySeq: Long = policy.long("policy_seq") ?: 0
    val commitmentId: String? = policy.string("commitment_id")
    val lockedUntil: String? = policy.string("locked_until")
    val allowRules: List<BlockRule> = rules(policy["allow_rules"])
    val blocklistVersion: Long = policy.long("blocklist_version") ?: 0
    val offlineReleaseRuntimeSeconds: Long =
        CommitCore.clampOfflineRuntime(policy.long("offline_release_runtime_seconds") ?: Long.MAX_VALUE)
    val heartbeatIntervalSeconds: Long = policy.long("heartbeat_interval_seconds") ?: 900
    val shutdownReleaseKeyIds: List<String> = strings(policy["shutdown_release_key_ids"])
    val kind: String = (policy.string("kind") ?: "blocking_only")
        // After an offline release a `commitment` policy is reported as `released`.
        .let { if (offlineReleased && it == "commitment") "released" else it }

    /**
     * Also needs a commitment id; with offlineReleased the kind is already "released", so either
     * check alone yields false.
     */
    val committed: Boolean = !offlineReleased && kind == "commitment" && commitmentId != null

    val lockedCategories: List<String>
    val categories: List<String>
    val lockedCustomRules: List<BlockRule>
    val customRules: List<BlockRule>

    /**
     * Must stay after committed, which the locked lists read.
     */
    init {
        val policyCategories = strings(policy["categories"])
        val manualCategories = strings(policy["manual_categories"])
        lockedCategories = if (committed) policyCategories else emptyList()
        categories = policyCategories
            .plus(manualCategories).distinct().sorted()

        val policyCustom = rules(policy["custom_rules"])
        val manualCustom = rules(policy["manual_custom_rules"])
        lockedCustomRules = if (committed) policyCustom else emptyList()
        // Rules are ordered by rule type, then value; distinct relies on BlockRule equality.
        customRules = policyCustom
            .plus(manualCustom).distinct()
            .sortedWith(compareBy({ it.ruleType }, { it.value }))
    }

    /**
     * Yields null when the key is absent, JSON null, or an object or array.
     */
    private fun JsonObject.string(key: String): String? =
        (get(key) as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.long(key: String): Long? =
        (get(key) as? JsonPrimitive)?.longOrNull

    private fun strings(node: JsonElement?): List<String> =
        (node as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?: emptyList()

    /**
     * Elements that are not objects, or that lack a primitive rule_type or value, are skipped, so
     * one malformed entry is dropped rather than failing the whole list.
     */
    private fun rules(node: JsonElement?): List<BlockRule> =
        (node as? JsonArray)?.mapNotNull {
            val obj = it as? JsonObject ?: return@mapNotNull null
            val type = (obj["rule_type"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            val value = (obj["value"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            BlockRule(type, value)
        } ?: emptyList()
}
