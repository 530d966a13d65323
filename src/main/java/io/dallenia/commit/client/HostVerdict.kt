package io.dallenia.commit.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The outcome of checking a hostname. */
@Serializable
data class HostVerdict(
    val decision: String,
    val category: String? = null,
    @SerialName("cache_seconds") val cacheSeconds: Int? = null,
) {
    /** true when the decision is "block" and a category is given. */
    val blocked: Boolean get() = decision == "block" && category != null
}
