/*
 * Builds a minimal ClientHello record for parser tests, with one cipher suite, null compression
 * and server_name as the only extension.
 */
package io.dallenia.commit.client

/** A TLS record holding a ClientHello whose server_name extension names [host]. */
fun clientHello(host: String): ByteArray {
    val name = host.toByteArray()
    fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
    val entry = byteArrayOf(0) + u16(name.size) + name
    // Extension type 0, then extension length and list length, each counting what follows.
    val serverName = u16(0) + u16(entry.size + 2) + u16(entry.size) + entry
    val body = u16(0x0303) + ByteArray(32) + byteArrayOf(0) + u16(2) + u16(0x1301) + byteArrayOf(1, 0) +
        u16(serverName.size) + serverName
    val handshake = byteArrayOf(1, 0) + u16(body.size) + body
    return byteArrayOf(0x16) + u16(0x0301) + u16(handshake.size) + handshake
}
