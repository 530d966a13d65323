package io.dallenia.commit.client

import java.io.IOException
import java.net.InetSocketAddress

/** Opens the outbound connections the tunnel bridges to. */
fun interface UpstreamFactory {
    /**
     * Connection failures surface here as IOException before any events arrive.
     */
    @Throws(IOException::class)
    fun connect(destination: InetSocketAddress, events: UpstreamEvents): UpstreamConnection
}
