/*
 * Tests RuleSet decisions for DNS names and app packages, and the shared RulesHolder, which is
 * attached to a rules store and a pending-events store before it publishes rules or counts blocked
 * queries; attaching again to the same files stands in for a restart.
 */
package io.dallenia.commit

import io.dallenia.commit.client.BlockRule
import io.dallenia.commit.client.Blocklist
import io.dallenia.commit.client.DnsMessage
import io.dallenia.commit.client.DnsQuestion
import io.dallenia.commit.client.EffectivePolicy
import io.dallenia.commit.client.FilterRules
import io.dallenia.commit.client.FilterRulesStore
import io.dallenia.commit.client.HostDecision
import io.dallenia.commit.client.PendingEventsStore
import io.dallenia.commit.client.RuleSet
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RulesHolderTest {
    /**
     * JUnit 4 needs the rule on a public getter or field, so the annotation targets the getter;
     * each test gets a new folder.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val gambling = Blocklist("gambling", 3, listOf(BlockRule("domain_suffix", "casino.example")))
    private val social = Blocklist("social", 3, listOf(BlockRule("domain", "social.example")))

    /**
     * Only gambling is a policy category, so the social blocklist is loaded but never applies; the
     * allow rule carves one host out of the gambling suffix rule.
     */
    private fun policy(seq: Long) = EffectivePolicy(
        Json.parseToJsonElement(
            """{"policy_seq": $seq, "kind": "blocking_only", "categories": ["gambling"], "blocklist_version": 3,
               "custom_rules": [{"rule_type": "domain", "value": "custom.example"},
                                {"rule_type": "android_package", "value": "com.example.game"}],
               "allow_rules": [{"rule_type": "domain", "value": "news.casino.example"}]}""",
        ).jsonObject,
        offlineReleased = false,
    )

    private fun rules(seq: Long) = FilterRules(policy(seq), RuleSet(policy(seq), listOf(gambling, social)), emptyList(), Instant.now())

    /**
     * Type 1 and class 1, an A query in class IN.
     */
    private fun query(name: String) = DnsQuestion(name, 1, 1)

    @Before
    fun attach() {
        RulesHolder.attach(FilterRulesStore(File(folder.root, "rules.json")), PendingEventsStore(File(folder.root, "pending.json")))
    }

    @Test
    fun ruleSetDecides() {
        val rules = RuleSet(policy(1), listOf(gambling, social))
        // Case and a trailing dot don't stop the suffix match, and the block names its category.
        assertEquals(HostDecision.block("gambling"), DnsMessage.decision(query("www.Casino.example."), rules))
        assertEquals(HostDecision.Allow, DnsMessage.decision(query("news.casino.example"), rules))
        // A package in custom_rules gives BlockCustom, not a category block.
        assertEquals(HostDecision.BlockCustom, rules.decidePackage("com.example.game"))
        // Not a category of the policy, and a class other than IN or ANY.
        assertEquals(HostDecision.Pass, rules.decide("social.example"))
        assertEquals(HostDecision.Pass, DnsMessage.decision(DnsQuestion("casino.example", 1, 3), rules))
    }

    @Test
    fun blockedQueriesCoalesceAndSurviveARestart() {
        RulesHolder.publish(rules(2))
        repeat(2) { RulesHolder.decideDns(query("a.casino.example")) }
        // Counts queries, not buckets: both land in one bucket of count 2, as the list below
        // shows.
        assertEquals(2, RulesHolder.status().pendingEvents)
        // The bucket is younger than five minutes, so it is kept.
        assertTrue(RulesHolder.takeEvents().isEmpty())

        // Reattaching to the same files reloads that bucket, so it was written to disk.
        attach()
        assertEquals(2, RulesHolder.status().pendingEvents)
        // Matches a custom domain rule, adding a second bucket with no category.
        RulesHolder.decideDns(query("custom.example"))
        val pending = PendingEventsStore(File(folder.root, "pending.json")).load()
            .map { listOf(it.reason, it.category, it.policySeq, it.count) }
        assertEquals(
            listOf(listOf("blocked_dns_query", "gambling", 2L, 2), listOf("blocked_custom_rule", null, 2L, 1)),
            pending,
        )
    }

    @Test
    fun publishRefusesALowerPolicySeq() {
        RulesHolder.publish(rules(5))
        // A lower seq throws and leaves seq 5 and its rules in place.
        assertThrows(IllegalStateException::class.java) { RulesHolder.publish(FilterRules(policySeq = 4)) }
        assertEquals(5, RulesHolder.status().policySeq)
        assertTrue(RulesHolder.currentRules().decide("casino.example").isBlocked)
    }
}
