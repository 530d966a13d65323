/*
 * Runs the whole start-up path under Robolectric: CommitApplication from the manifest, enrolment
 * in MainActivity with the first setup code in stubs/server.json, consent, CommitVpnService, and
 * one ProtectionJob run. All of it talks to a DeviceApiServer listening where the app's
 * environment points. A second test checks that an empty setup code leaves the device unenrolled.
 * Work on background threads is awaited by idling the main looper in waitFor.
 */
package io.dallenia.commit

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import io.dallenia.commit.stubs.DeviceApiServer
import io.dallenia.commit.stubs.ShadowProtectingVpnService
import io.dallenia.commit.stubs.ShadowVpnBuilder
import io.dallenia.commit.stubs.Signer
import java.io.File
import java.net.InetAddress
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/**
 * The launcher: the app's start as a user runs it, Robolectric doing the host's part and no more.
 * The application from the manifest, MainActivity opened, the stand-in's setup code typed and
 * Enroll pressed, VPN consent given, CommitVpnService started, ProtectionJob run once; it prints
 * what came back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowProtectingVpnService::class])
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as CommitApplication
    private val config = File("stubs/server.json")
    private lateinit var server: DeviceApiServer
    /**
     * Null until the first test builds the service, so stop destroys it only when it exists.
     */
    private var vpn: ServiceController<CommitVpnService>? = null

    @Before
    fun start() {
        // The network's resolver is this machine: nothing asks a public one.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setLinkProperties(
            connectivity.activeNetwork,
            LinkProperties().apply { setDnsServers(listOf(InetAddress.getByName("0.0.0.0"))) },
        )
        // The port comes from the environment's base URL, so the client built in CommitApplication
        // reaches this server unchanged.
        server = DeviceApiServer(config, Signer.loadAll(), URI(Environment.load(app).apiBaseUrl).port)
    }

    @After
    fun stop() {
        vpn?.destroy()
        ShadowVpnBuilder.clear()
        server.close()
    }

    @Test
    fun enrolsStartsProtectionAndTicks() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val setupCode = Json.parseToJsonElement(config.readText()).jsonObject.getValue("setup_codes").jsonArray[0]
        activity.findViewById<EditText>(R.id.setup_code)!!.setText(setupCode.jsonPrimitive.content)
        activity.findViewById<Button>(R.id.enroll)!!.performClick()

        // Enrolment runs on a thread and posts back to the main thread, so the consent intent
        // appears only once the looper has been idled.
        val consent = waitFor { shadowOf(activity).nextStartedActivityForResult }
        // From here on VpnService.prepare returns null, the consent-held answer.
        ShadowVpnService.setPrepareResult(null)
        // Delivers RESULT_OK to onActivityResult, which starts the VPN service and sets the status
        // text.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals("Protection is on.", activity.findViewById<TextView>(R.id.status)!!.text.toString())
        // Builds the service from the intent CommitVpnService.start issued and runs its start
        // command.
        vpn = Robolectric.buildService(CommitVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        // single also checks that scheduling at app start left exactly one pending job.
        val scheduled = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        val job = Robolectric.buildService(ProtectionJob::class.java).create().get()
        job.onStartJob(JobParameters(null, null, scheduled.id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
        // jobFinished is called on the tick thread, so this waits until the tick has ended.
        waitFor { shadowOf(job).isJobFinished.takeIf { it } }

        val device = app.client.identity?.deviceId
        println("enrolled device: $device")
        ShadowLog.getLogsForTag(ProtectionJob.TAG).forEach { println(it.msg) }
        println("filter: ${RulesHolder.status()}")

        // The server holds 1 for this device, the same seq the filter reports as published.
        assertEquals(1L, server.acknowledged[device])
        assertEquals(1L, RulesHolder.status().policySeq)
        assertTrue(RulesHolder.status().running)
        assertTrue(RulesHolder.currentRules().decide("www.casino.example").isBlocked)
    }

    @Test
    fun anEmptySetupCodeIsRefused() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val enroll = activity.findViewById<Button>(R.id.enroll)!!
        // The field is empty, so the trimmed code sent is empty.
        enroll.performClick()
        // The button is enabled again once the answer is shown.
        val shown = waitFor { activity.findViewById<TextView>(R.id.status)!!.text.toString().takeIf { enroll.isEnabled } }
        println("status: $shown")
        assertTrue(shown.endsWith("enter a setup code"))
        assertNull(app.client.identity)
    }

    /** Runs the main looper until [probe] answers, for at most ten seconds. */
    private fun <T> waitFor(probe: () -> T?): T {
        // 200 rounds with a 50 ms sleep make the ten seconds; idling first lets posted
        // runOnUiThread work run before each probe.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(50)
        }
        // After the last round with no answer, the test fails here.
        error("nothing came back")
    }
}
