package io.dallenia.commit.client

import java.io.IOException

/**
 * Fetches the blocklists the effective policy applies, reusing cached copies of the
 * current version and fetching the rest one by one.
 */
public class RuleSetLoader(
  private val api: DeviceApi,
  private val cache: BlocklistCache,
) {

  /** Returns the rule set plus the categories that could not be fetched. */
  @Throws(IOException::class)
  public fun load(policy: EffectivePolicy): Pair<RuleSet, List<String>> {
    val resolved = mutableListOf<Blocklist>()
    val missed = mutableListOf<String>()
    if (policy.blocklistVersion >= 1) {
      // The 'custom' category has no upstream list; custom rules arrive with the policy.
      policy.categories
        .filter { it != "custom" }
        .forEach { category ->
          val cached = cache.get(category, policy.blocklistVersion)
          if (cached != null) {
            resolved += cached
            return@forEach
          }
          try {
            val fetched = api.fetchBlocklist(category, policy.blocklistVersion)
            cache.store(fetched)
            resolved += fetched
          } catch (e: ApiException) {
            missed += category
          } catch (e: TransportException) {
            missed += category
          } catch (e: DecodingException) {
            missed += category
          }
        }
    }
    return RuleSet(policy, resolved) to missed
  }
}
