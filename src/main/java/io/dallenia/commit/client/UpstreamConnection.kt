package io.dallenia.commit.client

/** An upstream connection to the destination, mirroring a tunnel TCP flow. */
interface UpstreamConnection {
    fun send(data: ByteArray)
    /**
     * The connection stays open to receive the destination's remaining data.
     */
    fun shutdownOutput() // half-close: no more data from the client
    fun close()
}
