package io.dallenia.commit.client

/** Events an outbound connection delivers to the tunnel. */
interface UpstreamEvents {
    fun onData(data: ByteArray)
    /**
     * Called when the destination ends the connection normally.
     */
    fun onClosed()
    /** The upstream connection could not be established or broke. */
    fun onFailed()
}
