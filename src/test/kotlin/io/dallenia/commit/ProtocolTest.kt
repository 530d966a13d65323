/*
 * Exercises enrolment, policy refresh, release checks, signature rejection, offline release and
 * event delivery through ProtectionClient and ProtectionEngine. open builds both as
 * CommitApplication does, plus a clock, over files in a temporary folder. DeviceApiServer answers
 * from a copy of stubs/server.json, which edit rewrites mid-test to change what it serves. Wall
 * time comes from the now field and monotonic time from ShadowSystemClock.
 */
package io.dallenia.commit

import android.app.Application
import io.dallenia.commit.client.ApiException
import io.dallenia.commit.client.DeviceApi
import io.dallenia.commit.client.DeviceApiConfiguration
import io.dallenia.commit.client.EventOutbox
import io.dallenia.commit.client.FileBlocklistCache
import io.dallenia.commit.client.FileStateStore
import io.dallenia.commit.client.FilterRulesStore
import io.dallenia.commit.client.OkHttpTransport
import io.dallenia.commit.client.PendingEventsStore
import io.dallenia.commit.client.PlainFileTokenStore
import io.dallenia.commit.client.ProtectionClient
import io.dallenia.commit.client.ProtectionEngine
import io.dallenia.commit.client.RefreshOutcome
import io.dallenia.commit.client.RefreshResult
import io.dallenia.commit.client.ReleaseDecision
import io.dallenia.commit.client.Rfc3339
import io.dallenia.commit.client.RuleSetLoader
import io.dallenia.commit.stubs.DeviceApiServer
import io.dallenia.commit.stubs.Signer
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

/** The protocol jobs, through ProtectionClient and ProtectionEngine, against the device API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app: Application = RuntimeEnvironment.getApplication()
    private val keys = Signer.loadAll()
    private lateinit var config: File
    private lateinit var server: DeviceApiServer
    private lateinit var client: ProtectionClient
    private lateinit var engine: ProtectionEngine

    /** The engine's clock. */
    private var now = Instant.now()

    @Before
    fun start() {
        // A copy per test, so edits never touch the shared file.
        config = File(folder.root, "server.json").apply { writeText(File("stubs/server.json").readText()) }
        server = DeviceApiServer(config, keys)
        // VPN consent held, and the VPN running.
        ShadowVpnService.setPrepareResult(null)
        RulesHolder.attach(FilterRulesStore(File(folder.root, "rules.json")), PendingEventsStore(File(folder.root, "pending.json")))
        // RulesHolder is process-wide; stop clears this again so it does not leak into other
        // tests.
        RulesHolder.startedAt = Instant.now()
        open()
    }

    @After
    fun stop() {
        // Some tests close or replace the server themselves.
        runCatching { server.close() }
        RulesHolder.startedAt = null
    }

    /** The client and engine as the app builds them, from the files in [folder]. */
    private fun open() {
        // Rebuilt on each open; calling open again reads the identity back from the files already
        // written.
        lateinit var client: ProtectionClient
        val api = DeviceApi(
            DeviceApiConfiguration("http://127.0.0.1:${server.port}", BuildConfig.VERSION_NAME),
            OkHttpTransport(),
        ) { client.identity?.deviceToken }
        client = ProtectionClient(
            api,
            FileStateStore(File(folder.root, "state.json"), PlainFileTokenStore(File(folder.root, "token"))),
            Environment.load(app).keys,
            BuildConfig.VERSION_NAME,
        )
        val cache = FileBlocklistCache(File(folder.root, "blocklists"))
        // The trailing lambda is the clock, here the now field.
        engine = ProtectionEngine(
            client, RuleSetLoader(api, cache), RulesHolder, EventOutbox(File(folder.root, "outbox.json")),
            AndroidHost(app), cache,
        ) { now }
        this.client = client
    }

    /**
     * Merges one field into the "policy" object, or into the root when inPolicy is false, and
     * rewrites the file. Later server answers follow the edit, as the seq 2 refresh shows.
     */
    private fun edit(field: String, value: JsonElement, inPolicy: Boolean = true) {
        val root = Json.parseToJsonElement(config.readText()).jsonObject
        val edited = if (inPolicy) {
            root + ("policy" to JsonObject(root.getValue("policy").jsonObject + (field to value)))
        } else {
            root + (field to value)
        }
        config.writeText(JsonObject(edited).toString())
    }

    /**
     * The type of each event the server received, in order.
     */
    private fun eventsReceived() = server.events.map { (_, event) -> event.getValue("type").jsonPrimitive.content }

    @Test
    fun enrolmentKeepsTheIdentityInFilesAndRefusesAnUnknownCode() {
        // An unknown code throws ApiException and stores no identity.
        assertThrows(ApiException::class.java) { client.enroll("NO-SUCH-CODE", "phone") }
        assertNull(client.identity)

        val identity = client.enroll("COMMIT-2026", "phone")
        // Reopening from the files gives back the same identity.
        open()
        assertEquals(identity, client.identity)
        // The token lives only in its own file, not in state.json.
        assertEquals(identity.deviceToken, File(folder.root, "token").readText())
        assertFalse(File(folder.root, "state.json").readText().contains(identity.deviceToken))
    }

    @Test
    fun aTickAppliesThePolicyPublishesItsRulesAndReportsIt() {
        client.enroll("COMMIT-2026", "phone")
        val report = engine.tick()
        assertEquals(emptyList<String>(), report.errors)
        assertTrue(report.attested)
        assertEquals(ReleaseDecision.None, report.globalRelease)
        // Seq 1 is applied on the first tick, and the server records the same seq for the device.
        assertEquals(RefreshResult(RefreshOutcome.APPLIED, 1), report.refresh)
        assertEquals(1L, server.acknowledged[client.identity!!.deviceId])
        assertEquals("protected", report.protectionState)
        assertEquals(1L, report.rulesPublished)
        assertTrue(RulesHolder.currentRules().decide("www.casino.example").isBlocked)
        assertEquals(1L, RulesHolder.status().policySeq)

        // Events go out once their five-minute window has passed.
        now += Duration.ofMinutes(5)
        engine.tick()
        assertEquals(listOf("policy_applied"), eventsReceived())

        // The seq matches the one applied, so a direct refresh changes nothing.
        assertEquals(RefreshOutcome.UNCHANGED, client.refreshPolicy().outcome)
        edit("policy_seq", JsonPrimitive(2))
        // The heartbeat names the newer seq, and the same tick fetches it.
        assertEquals(RefreshResult(RefreshOutcome.APPLIED, 2), engine.tick().refresh)
    }

    @Test
    fun aSignedReleaseIsDeferredUntilEffective() {
        client.enroll("COMMIT-2026", "phone")
        // Writes a release object at the config's root with the given effective time.
        fun release(effectiveAt: Instant) = edit("release", buildJsonObject {
            put("key_id", "release-2")
            put("effective_at", Rfc3339.format(effectiveAt))
            put("minimum_client_version", 1)
            put("reason", "service_shutdown")
        }, inPolicy = false)

        val later = Instant.now().plus(Duration.ofDays(1))
        release(later)
        // A day ahead, the release is deferred to that time and the client is not released.
        assertEquals(ReleaseDecision.Deferred(Rfc3339.format(later)), client.checkGlobalRelease())
        assertFalse(client.globallyReleased)

        // An hour past, the release takes effect.
        release(Instant.now().minus(Duration.ofHours(1)))
        assertTrue(client.checkGlobalRelease() is ReleaseDecision.Released)
        assertTrue(client.globallyReleased)
    }

    @Test
    fun aPolicyThatDoesNotVerifyIsRejectedAndReported() {
        server.close()
        // Fresh keys under the same key ids, so the server's signatures no longer match the keys
        // the app loads from Environment.
        server = DeviceApiServer(config, keys.map { Signer.generate(it.keyId) })
        open()
        client.enroll("COMMIT-2026", "phone")

        // The rejection is reported as an error, kept in state, and leaves no effective policy.
        assertTrue("policy rejected: bad_signature" in engine.tick().errors)
        assertEquals("bad_signature", client.state.lastRejectedPolicy)
        assertNull(client.effectivePolicy)
        // After the five-minute window, the rejection goes out as a policy_rejected event.
        now += Duration.ofMinutes(5)
        engine.tick()
        assertTrue("policy_rejected" in eventsReceived())
    }

    @Test
    fun offlineReleaseFiresOnceWhenTheRuntimePassesWithoutContact() {
        edit("locked_until", JsonPrimitive("2020-01-01T00:00:00Z"))
        client.enroll("COMMIT-2026", "phone")
        engine.tick()
        assertTrue(client.effectivePolicy!!.committed)

        // From here on, no tick reaches the server.
        server.close()
        assertFalse(engine.tick().offlineReleaseFired)
        // 86_399 s of monotonic time without contact is not yet enough.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(86_399))
        assertFalse(engine.tick().offlineReleaseFired)
        // One more second, 86_400 in all, fires the release; the next tick does not fire it again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        assertTrue(engine.tick().offlineReleaseFired)
        assertFalse(engine.tick().offlineReleaseFired)
        assertEquals("released", client.effectivePolicy!!.kind)
    }

    @Test
    fun eventsWaitInTheOutboxWhileTheServerIsDownAndAreDroppedOnceTheTokenIsRefused() {
        client.enroll("COMMIT-2026", "phone")
        engine.tick()
        // Kept so the restarted server listens where the client already points.
        val port = server.port
        server.close()

        now += Duration.ofMinutes(5)
        engine.tick()
        // With the server down, the due policy_applied event stays in the outbox.
        assertEquals(listOf("policy_applied"), engine.outbox.pending().map { it.type })

        // Restarted, the stand-in knows no device.
        server = DeviceApiServer(config, keys, port)
        // The new server refuses the old token with 401, and the engine then drops the held events
        // instead of keeping them.
        assertTrue(engine.tick().errors.any { it.startsWith("events: http 401") })
        assertTrue(engine.outbox.pending().isEmpty())
        assertTrue(server.events.isEmpty())
    }
}
