/*
 * Answers the HostEnvironment questions from live Android state: VPN consent through
 * VpnService.prepare, the app monitor's flag, the usage-stats app op, the OS release, the private
 * DNS setting and seconds since boot. Each property is read afresh on every access, so nothing is
 * cached between engine ticks.
 */
package io.dallenia.commit

import android.app.AppOpsManager
import android.content.Context
import android.net.VpnService
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import io.dallenia.commit.client.HostEnvironment

/** The device facts ProtectionEngine checks, read from Android. */
class AndroidHost(private val context: Context) : HostEnvironment {
    /** VPN consent is held. */
    override fun filterConfigured(): Boolean = VpnService.prepare(context) == null

    override val appMonitorRunning: Boolean get() = AppLaunchMonitor.active

    override val usageAccessGranted: Boolean
        get() {
            val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // The suppression covers checkOpNoThrow, which newer SDKs mark deprecated.
            @Suppress("DEPRECATION")
            val mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
            return mode == AppOpsManager.MODE_ALLOWED
        }

    override val osVersion: String get() = Build.VERSION.RELEASE

    /**
     * The setting may be absent, in which case "unknown" is reported rather than null.
     */
    override val privateDnsMode: String
        get() = Settings.Global.getString(context.contentResolver, "private_dns_mode") ?: "unknown"

    /**
     * elapsedRealtime keeps counting through deep sleep; integer division truncates, so 86_399_999
     * ms reads as 86_399 s.
     */
    override val monotonicSeconds: Long get() = SystemClock.elapsedRealtime() / 1000

    companion object {
        /** Stores the always-on and lockdown flags the running VPN sees. */
        fun rememberAlwaysOn(context: Context, alwaysOn: Boolean, lockdown: Boolean) {
            // Written to the private "host" preferences with apply, which commits asynchronously.
            context.getSharedPreferences("host", Context.MODE_PRIVATE).edit()
                .putBoolean("always_on", alwaysOn)
                .putBoolean("lockdown", lockdown)
                .apply()
        }
    }
}
