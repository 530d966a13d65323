package io.dallenia.commit.client

/**
 * Sends one HTTP request and returns one response. The host supplies the
 * implementation.
 */
fun interface HttpTransport {
    /**
     * Perform [request]. Completes with the response; throws [TransportException]
     * when no response was received.
     */
    @Throws(TransportException::class)
    fun send(request: HttpRequest): HttpResponse
}
