package io.dallenia.commit.client

/** One HTTP request for an [HttpTransport]; a null body sends none. */
data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: String?,
)
