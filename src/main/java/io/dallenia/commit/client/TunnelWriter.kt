package io.dallenia.commit.client

/** Writes a packet from an upstream back into the tunnel. */
fun interface TunnelWriter { fun write(packet: ByteArray) }
