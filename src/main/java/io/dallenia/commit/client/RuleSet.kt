/*
 * Turns the applied blocklists and the policy's custom and allow rules into lookup tables, then
 * answers per-host and per-package decisions. The constructor fills the tables through add, which
 * keeps the first decision stored for a value. decide checks user allows across every suffix of
 * the host before any block, then an exact block, then suffix blocks from most to least specific.
 * normalize and suffixCandidates are shared with callers so keys and queries match.
 */
package io.dallenia.commit.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Applied blocklists plus custom blocks and package blocks. User allows take precedence
 * over every host block.
 */
@Serializable
public class RuleSet() {
  public val exact: MutableMap<String, HostDecision> = mutableMapOf()
  public val suffixes: MutableMap<String, HostDecision> = mutableMapOf()
  /**
   * Both allow sets hold normalized values only and are consulted before any block; they never
   * affect decidePackage.
   */
  @SerialName("allow_exact") public val allowExact: MutableSet<String> = mutableSetOf()
  @SerialName("allow_suffixes") public val allowSuffixes: MutableSet<String> = mutableSetOf()
  public val packages: MutableMap<String, HostDecision> = mutableMapOf()

  /**
   * Blocklist rules go in before custom rules, and add never overwrites, so a value listed in both
   * keeps its blocklist category. Allow rules of any type other than the two domain types are
   * ignored.
   */
  public constructor(policy: EffectivePolicy, blocklists: List<Blocklist>) : this() {
    blocklists
      .filter { it.category in policy.categories }
      .forEach { blocklist -> blocklist.rules.forEach { add(it, HostDecision.block(blocklist.category)) } }
    policy.customRules.forEach { add(it, HostDecision.BlockCustom) }
    policy.allowRules.forEach { rule ->
      when (rule.ruleType) {
        "domain" -> allowExact.add(normalize(rule.value))
        "domain_suffix" -> allowSuffixes.add(normalize(rule.value))
      }
    }
  }

  /** True when the set blocks nothing: no host rules and no package rules. */
  public fun isEmpty(): Boolean = exact.isEmpty() && suffixes.isEmpty() && packages.isEmpty()

  /** Decide for an app package. Unknown packages pass. */
  public fun decidePackage(packageName: String): HostDecision =
    packages[normalize(packageName)] ?: HostDecision.Pass

  /** Decide for a hostname. Unknown hosts pass. */
  public fun decide(rawHost: String): HostDecision {
    val host = normalize(rawHost)
    // Inputs such as "." or blank strings normalize to empty and pass.
    if (host.isEmpty()) return HostDecision.Pass

    val candidates = suffixCandidates(host)
    // Example: host a.b.com with b.com in allowSuffixes returns Allow even if exact blocks
    // a.b.com, while an exact allow matches only the host itself.
    val allowed =
      candidates.any {
        (it == host && it in allowExact) || it in allowSuffixes
      }
    if (allowed) return HostDecision.Allow

    exact[host]?.let { return it }
    // Candidates run longest first, so with suffix rules for b.com and com, a.b.com gets the b.com
    // decision.
    for (candidate in candidates) {
      suffixes[candidate]?.let { return it }
    }
    return HostDecision.Pass
  }

  public companion object {
    /**
     * " Example.COM. " becomes "example.com".
     */
    public fun normalize(host: String): String = host.trim().lowercase().trim('.')

    /** `a.b.example.com` -> [a.b.example.com, b.example.com, example.com]. */
    public fun suffixCandidates(host: String): List<String> {
      val labels = host.split('.')
      return labels.indices.map { start -> labels.subList(start, labels.size).joinToString(".") }
    }
  }

  private fun add(rule: BlockRule, decision: HostDecision) {
    val value = normalize(rule.value)
    // Empty values and unrecognized rule types are dropped silently.
    if (value.isEmpty()) return
    when (rule.ruleType) {
      "domain" -> exact.putIfAbsent(value, decision)
      "android_package" -> packages.putIfAbsent(value, decision)
      "domain_suffix" -> suffixes.putIfAbsent(value, decision)
    }
  }
}
