/*
 * Wires the app's object graph at process start. One DeviceApi is shared by the client, the rule
 * loader and the host lookup. The stores are file-backed under filesDir, RulesHolder gets its
 * stores and lookup, and the engine is built over all of them. The job is scheduled last, after
 * the engine exists, since ProtectionJob reads the engine from the application.
 */
package io.dallenia.commit

import android.app.Application
import io.dallenia.commit.client.DeviceApi
import io.dallenia.commit.client.DeviceApiConfiguration
import io.dallenia.commit.client.EventOutbox
import io.dallenia.commit.client.FileBlocklistCache
import io.dallenia.commit.client.FileStateStore
import io.dallenia.commit.client.FilterRulesStore
import io.dallenia.commit.client.HostLookup
import io.dallenia.commit.client.OkHttpTransport
import io.dallenia.commit.client.PendingEventsStore
import io.dallenia.commit.client.PlainFileTokenStore
import io.dallenia.commit.client.ProtectionClient
import io.dallenia.commit.client.ProtectionEngine
import io.dallenia.commit.client.RuleSetLoader
import java.io.File

/** Builds the client, the engine and the filter's stores once, and schedules [ProtectionJob]. */
class CommitApplication : Application() {
    lateinit var client: ProtectionClient
        private set
    lateinit var engine: ProtectionEngine
        private set

    override fun onCreate() {
        super.onCreate()
        val environment = Environment.load(this)
        // Declared before the API so the token lambda can capture it. The lambda reads it only
        // when a request runs; a request made before the client is assigned would throw
        // UninitializedPropertyAccessException.
        lateinit var client: ProtectionClient
        // The token is read from the enrolled identity on every request.
        val api = DeviceApi(
            DeviceApiConfiguration(environment.apiBaseUrl, BuildConfig.VERSION_NAME),
            OkHttpTransport(),
        ) { client.identity?.deviceToken }
        client = ProtectionClient(
            api,
            FileStateStore(File(filesDir, "state.json"), PlainFileTokenStore(File(filesDir, "device-token"))),
            environment.keys,
            BuildConfig.VERSION_NAME,
        )
        // The same cache instance feeds the rule loader and the engine, so both see the same
        // stored blocklists.
        val cache = FileBlocklistCache(File(filesDir, "blocklists"))
        // RulesHolder gets its stores before the engine is built over it.
        RulesHolder.attach(FilterRulesStore(File(filesDir, "rules.json")), PendingEventsStore(File(filesDir, "pending-events.json")))
        RulesHolder.attachLookup(HostLookup(api))
        engine = ProtectionEngine(
            client, RuleSetLoader(api, cache), RulesHolder, EventOutbox(File(filesDir, "outbox.json")),
            AndroidHost(this), cache,
        )
        this.client = client
        ProtectionJob.schedule(this)
    }
}
