package io.dallenia.commit

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import io.dallenia.commit.client.HostDecision
import io.dallenia.commit.client.RuleSet

/**
 * Watches which app comes to the foreground. A blocked one is covered by sending the user to
 * the home screen, and reported through [onBlocked].
 */
class AppLaunchMonitor(
    private val context: Context,
    private val rules: () -> RuleSet,
    private val onBlocked: (packageName: String, HostDecision) -> Unit,
) {
    /**
     * This is null when the monitor is not running; start() overwrites it without stopping an
     * earlier thread.
     */
    private var thread: Thread? = null

    fun start() {
        val usage = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Apps brought forward from now on are watched, however late the thread gets going.
        val since = System.currentTimeMillis()
        thread = Thread({ poll(usage, since) }, "commit-launches").apply {
            // The thread is a daemon, so a running poll never keeps the process from exiting.
            isDaemon = true
            start()
        }
    }

    fun stop() {
        // The loop notices the interrupt at its next sleep or check, so an event batch already
        // being read still finishes.
        thread?.interrupt()
        thread = null
    }

    private fun poll(usage: UsageStatsManager, start: Long) {
        var since = start
        val event = UsageEvents.Event()
        while (!Thread.currentThread().isInterrupted) {
            try {
                // Polling once a second means a blocked app can stay in front for about a second
                // before it is covered.
                Thread.sleep(1_000)
            } catch (_: InterruptedException) {
                return
            }
            val now = System.currentTimeMillis()
            // The end is exclusive, so an event at exactly now is read on the next poll.
            val events = usage.queryEvents(since, now) ?: continue
            since = now
            while (events.getNextEvent(event)) {
                if (event.eventType != UsageEvents.Event.ACTIVITY_RESUMED) continue
                val packageName = event.packageName
                // This app's own screens are never covered.
                if (packageName == context.packageName) continue
                // rules() is called for each event, so a newly published rule set applies from the
                // next launch.
                val decision = rules().decidePackage(packageName)
                if (decision.isBlocked) {
                    // NEW_TASK is required when starting an activity from a non-Activity context.
                    context.startActivity(
                        Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    onBlocked(packageName, decision)
                }
            }
        }
    }

    companion object {
        /**
         * This is written and read on different threads, so it must stay volatile.
         */
        @Volatile
        var active = false
    }
}
