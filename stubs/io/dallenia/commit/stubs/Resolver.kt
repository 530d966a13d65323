package io.dallenia.commit.stubs

import io.dallenia.commit.client.DnsMessage
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stands in for the network's DNS resolver: on a UDP socket, answers an A query for a name in
 * [table] with its address, and any other query with NXDOMAIN.
 */
class Resolver(private val table: Map<String, String>, address: InetSocketAddress) : AutoCloseable {
    private val socket = DatagramSocket(address)

    init {
        Thread(::serve, "resolver").apply { isDaemon = true }.start()
    }

    private fun serve() {
        val buffer = ByteArray(512)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(packet) }.onFailure { return }
            val query = buffer.copyOf(packet.length)
            val answer = answer(query) ?: continue
            socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
        }
    }

    private fun answer(query: ByteArray): ByteArray? {
        val question = DnsMessage.question(query) ?: return null
        val response = DnsMessage.nxdomainResponse(query) ?: return null
        // A listed name asked for another type gets NXDOMAIN; a real resolver answers NOERROR, no
        // records.
        val address = table[question.name.lowercase()]?.takeIf { question.type == 1 } ?: return response
        response[3] = 0x80.toByte() // RA, no error
        response[7] = 1 // ANCOUNT
        // The name points back at the question; type A, class IN, TTL 60, four bytes of address.
        return response + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) +
            InetAddress.getByName(address).address
    }

    override fun close() = socket.close()
}
