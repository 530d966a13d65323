package io.dallenia.commit.client

import kotlin.text.Charsets

/** The result of a completed HTTP transaction. */
data class HttpResponse(
    val status: Int,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray = ByteArray(0),
) {
    /**
     * Decodes the whole body as UTF-8; malformed bytes become replacement characters.
     */
    val bodyText: String get() = body.toString(Charsets.UTF_8)
}
