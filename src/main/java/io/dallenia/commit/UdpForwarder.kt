package io.dallenia.commit

import io.dallenia.commit.client.Packets
import io.dallenia.commit.client.TunnelWriter
import io.dallenia.commit.client.UdpDatagram
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

/** One socket for every source address, source port, destination address and destination
 *  port the tunnel sends us. Replies read from that socket are written back to the tunnel
 *  addressed to the datagram that opened it. */
class UdpForwarder(
    private val protect: (DatagramSocket) -> Boolean,
    private val tunnel: TunnelWriter,
) : AutoCloseable {

    /**
     * Byte arrays compare by identity, so addresses are held as lists to give the key value
     * equality and a stable hash.
     */
    private data class Key(
        val source: List<Byte>,
        val sourcePort: Int,
        val destination: List<Byte>,
        val destinationPort: Int,
    )

    private inner class Entry(val template: UdpDatagram, val socket: DatagramSocket) {
        val thread: Thread =
            Thread(::readLoop, "commit-udp-${template.sourcePort}").apply { isDaemon = true }

        private fun readLoop() {
            // 65535 bytes holds the largest possible UDP payload, so no reply is truncated.
            val buffer = ByteArray(65535)
            try {
                // The loop runs until the thread is interrupted. close() interrupts every
                // thread and closes its socket, which unblocks the receive below.
                while (!Thread.currentThread().isInterrupted) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    tunnel.write(
                        Packets.buildUdpReply(
                            template, buffer.copyOf(packet.length),
                        ),
                    )
                }
            } catch (_: SocketTimeoutException) {
                // expected: this socket has been quiet too long
            } catch (_: IOException) {
                // the tunnel closed or the socket was closed under us
            } finally {
                socket.close()
                // The key is rebuilt from the template, matching the one handle stored, so a dead
                // socket frees its slot and the next datagram opens a new one.
                entries.remove(
                    Key(
                        template.source.toList(), template.sourcePort,
                        template.destination.toList(), template.destinationPort,
                    ),
                )
            }
        }
    }

    private val entries = ConcurrentHashMap<Key, Entry>()

    fun handle(datagram: UdpDatagram) {
        // Datagrams to ports 443 and 853 are dropped here and get no socket.
        if (datagram.destinationPort == 443 || datagram.destinationPort == 853) return
        val key = Key(
            datagram.source.toList(), datagram.sourcePort,
            datagram.destination.toList(), datagram.destinationPort,
        )
        // computeIfAbsent runs the opener at most once per key, so concurrent datagrams of one
        // flow share a socket. If protect fails the exception leaves the map unchanged and reaches
        // the caller.
        val entry = entries.computeIfAbsent(key) {
            val socket = DatagramSocket()
            if (!protect(socket)) {
                socket.close()
                throw IOException("could not protect the socket")
            }
            // An idle socket is closed and dropped after 60 seconds without a reply.
            socket.soTimeout = 60_000
            // Connecting means receive only accepts datagrams from this destination, so every
            // reply maps back to the one template.
            try {
                socket.connect(
                    InetSocketAddress(
                        InetAddress.getByAddress(datagram.destination),
                        datagram.destinationPort,
                    ),
                )
            } catch (e: Exception) {
                socket.close()
                throw e
            }
            Entry(datagram, socket).also { it.thread.start() }
        }
        // A send failure is ignored; the read loop closes and removes the entry.
        runCatching {
            entry.socket.send(DatagramPacket(datagram.payload, datagram.payload.size))
        }
    }

    /**
     * Entries removing themselves while this iterates is allowed by ConcurrentHashMap.
     */
    override fun close() {
        entries.values.forEach {
            it.thread.interrupt()
            it.socket.close()
        }
        entries.clear()
    }
}
