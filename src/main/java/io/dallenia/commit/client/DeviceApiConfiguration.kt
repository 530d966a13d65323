/*
 * Holds the base URL and the User-Agent parts that DeviceApi uses.
 */
package io.dallenia.commit.client

data class DeviceApiConfiguration(
    val baseUrl: String,
    val clientVersion: String,
    val userAgentProduct: String = "Commit-Android",
)
