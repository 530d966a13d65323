/*
 * Runs enrolment and VPN start-up from one screen. An unenrolled device types a setup code, and
 * enrolment runs off the main thread. Success, or an identity already held, leads to the VPN
 * consent request. Once consent is granted, directly or through the system dialog,
 * CommitVpnService is started.
 */
package io.dallenia.commit

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.concurrent.thread

/** Enrols the device with a setup code, then asks VPN consent and starts protection. */
class MainActivity : Activity() {
    /**
     * Read through the application on each use, so it is the client built in
     * CommitApplication.onCreate.
     */
    private val client get() = (application as CommitApplication).client
    private lateinit var code: EditText
    private lateinit var enroll: Button
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        code = findViewById<EditText>(R.id.setup_code)!!
        enroll = findViewById<Button>(R.id.enroll)!!
        status = findViewById<TextView>(R.id.status)!!
        enroll.setOnClickListener { enroll() }
        if (client.identity == null) status.text = "Enter the setup code you were given." else protect()
    }

    private fun enroll() {
        val setupCode = code.text.toString().trim()
        // The button stays disabled until the answer is posted back, so a second tap cannot start
        // a parallel enrolment.
        enroll.isEnabled = false
        status.text = "Enrolling…"
        thread(name = "commit-enroll") {
            val failure = runCatching { client.enroll(setupCode, Build.MODEL) }.exceptionOrNull()
            runOnUiThread {
                enroll.isEnabled = true
                // An exception without a message is shown by its class name.
                if (failure != null) status.text = failure.message ?: failure.javaClass.simpleName else protect()
            }
        }
    }

    private fun protect() {
        code.visibility = View.GONE
        enroll.visibility = View.GONE
        val consent = VpnService.prepare(this)
        // With consent already held there is no dialog, so the result path is entered directly
        // with RESULT_OK.
        if (consent == null) onActivityResult(VPN_CONSENT, RESULT_OK, null) else startActivityForResult(consent, VPN_CONSENT)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != VPN_CONSENT) return
        if (resultCode == RESULT_OK) {
            CommitVpnService.start(this)
            status.text = "Protection is on."
        } else {
            status.text = "Protection needs the VPN permission."
        }
    }

    private companion object {
        const val VPN_CONSENT = 1
    }
}
