/*
 * Builds an Environment from the app's bundled environment.json asset. load parses the JSON once,
 * turns the policy and release key arrays into PinnedKey lists, checks their counts, then reads
 * the three required string fields. A missing required field or a malformed entry throws instead
 * of yielding a partial environment.
 */
package io.dallenia.commit

import android.content.Context
import io.dallenia.commit.core.PinnedKey
import io.dallenia.commit.core.PinnedKeys
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The build-time environment, read from the bundled environment.json: the API
 * base URL, the dashboard URL, and the pinned keys. Trust in the keys never
 * comes from a network fetch.
 */
class Environment(
    val name: String,
    val apiBaseUrl: String,
    val dashboardUrl: String,
    val keys: PinnedKeys,
) {
    companion object {
        fun load(context: Context): Environment {
            val text =
                context.assets.open("environment.json").bufferedReader().use { it.readText() }
            val root = Json.parseToJsonElement(text).jsonObject

            // A missing or non-array field gives an empty list. An element that is not an object,
            // or that lacks id or public, throws. A missing state becomes null.
            fun keySet(field: String): List<PinnedKey> =
                (root[field] as? JsonArray)?.map {
                    val key = it as JsonObject
                    PinnedKey(
                        id = key["id"]!!.jsonPrimitive.content,
                        `public` = key["public"]!!.jsonPrimitive.content,
                        state = key["state"]?.jsonPrimitive?.contentOrNull,
                    )
                }.orEmpty()

            val policy = keySet("policy_keys")
            val release = keySet("release_keys")
            // Throws IllegalStateException unless there are at least one policy key and two
            // release keys, so a file with a single release key stops loading.
            check(policy.isNotEmpty() && release.size >= 2) {
                "environment.json must pin the policy keys and both release keys"
            }

            return Environment(
                name = root["name"]!!.jsonPrimitive.content,
                apiBaseUrl = root["api_base_url"]!!.jsonPrimitive.content,
                dashboardUrl = root["dashboard_url"]!!.jsonPrimitive.content,
                keys = PinnedKeys(policyKeys = policy, releaseKeys = release),
            )
        }
    }
}
