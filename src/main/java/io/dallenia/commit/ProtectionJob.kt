/*
 * Runs one ProtectionEngine tick per job start on its own thread and logs a single-line summary of
 * the TickReport. schedule registers the periodic job under a fixed id, so scheduling again on
 * each app start replaces the pending job rather than adding a second one.
 */
package io.dallenia.commit

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import io.dallenia.commit.client.TickReport
import kotlin.concurrent.thread

/** The background job: every 15 minutes, with a network, one [io.dallenia.commit.client.ProtectionEngine] tick. */
class ProtectionJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val engine = (application as CommitApplication).engine
        thread(name = "commit-tick") {
            try {
                Log.i(TAG, describe(engine.tick()))
            } finally {
                // In finally, so the job is released even when tick throws; false asks for no
                // retry.
                jobFinished(params, false)
            }
        }
        // True tells the scheduler that work continues on the thread until jobFinished is called.
        return true
    }

    /** A stopped tick is run again at the next period. */
    override fun onStopJob(params: JobParameters): Boolean = false

    private fun describe(report: TickReport): String = with(report) {
        "tick: enrolled=$enrolled attested=$attested release=$globalRelease refresh=$refresh " +
            "protection=$protectionState filter configured=$filterConfigured running=$filterRunning " +
            "rules published=$rulesPublished missing=$missingCategories events sent=$eventsSent " +
            "offline release=$offlineReleaseFired errors=$errors"
    }

    companion object {
        const val TAG = "ProtectionJob"
        private const val JOB_ID = 1
        /**
         * 900_000 ms, the shortest period JobScheduler accepts.
         */
        private const val PERIOD_MILLIS = 15 * 60 * 1000L

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, ProtectionJob::class.java))
                    .setPeriodic(PERIOD_MILLIS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build(),
            )
        }
    }
}
