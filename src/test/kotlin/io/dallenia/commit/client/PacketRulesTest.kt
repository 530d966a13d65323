/*
 * Tests packet codecs: TLS server names, TCP and UDP packets that parse back as built with
 * checksums that verify, and DNS question parsing and NXDOMAIN replies.
 */
package io.dallenia.commit.client

import kotlin.experimental.xor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketRulesTest {
    private val app = byteArrayOf(10, 7, 0, 2)
    private val remote = byteArrayOf(127, 0, 0, 1)

    @Test
    fun tlsServerNameNeedsAWholeClientHello() {
        val hello = clientHello("www.casino.example")
        assertEquals("www.casino.example", Tls.serverName(hello))
        // One byte short gives the Incomplete marker, while a non-TLS payload gives null.
        assertSame(Tls.Incomplete, Tls.serverName(hello.copyOf(hello.size - 1)))
        assertNull(Tls.serverName("GET / HTTP/1.1\r\n\r\n".toByteArray()))
    }

    @Test
    fun tcpBuildsWhatItParsesWithAChecksumThatVerifies() {
        // Sequence 0xFFFF_FFF0 checks unsigned 32-bit handling; the three-byte payload checks
        // checksum padding of an odd length.
        val packet = Tcp.build(
            TcpSegment(4, app, remote, 40_000, 443, 0xFFFF_FFF0L, 7, TcpSegment.ACK or TcpSegment.PSH, 1000, "odd".toByteArray()),
            mss = 1400,
        )
        val parsed = Tcp.parse(packet)!!
        assertEquals(listOf(40_000, 443, 0xFFFF_FFF0L, 7L, TcpSegment.ACK or TcpSegment.PSH, 1000),
            listOf(parsed.sourcePort, parsed.destinationPort, parsed.sequence, parsed.acknowledgement, parsed.flags, parsed.window))
        assertEquals("odd", parsed.payload.decodeToString())
        assertTrue(Tcp.verifyChecksum(packet))

        // One flipped payload bit must fail the checksum; a truncated packet must not parse.
        packet[packet.size - 1] = packet[packet.size - 1] xor 1
        assertFalse(Tcp.verifyChecksum(packet))
        assertNull(Tcp.parse(packet.copyOf(packet.size - 1)))
    }

    @Test
    fun udpRepliesGoBackWithChecksumsThatVerify() {
        val query = UdpDatagram(4, app, remote, 40_000, 53, ByteArray(0))
        val reply = Packets.buildUdpReply(query, "odd".toByteArray())
        val parsed = Packets.parseUdp(reply)!!
        assertEquals(UdpDatagram(4, remote, app, 53, 40_000, "odd".toByteArray()), parsed)
        // With its checksum included, the header sums to 0.
        assertEquals(0, Packets.checksum(reply, 0, 20))
        val udpLength = reply.size - 20
        // IPv4 pseudo-header: addresses from offset 12, a zero, protocol 17 and the UDP length,
        // then the UDP header and data.
        val pseudo = reply.copyOfRange(12, 20) + byteArrayOf(0, 17, 0, udpLength.toByte()) + reply.copyOfRange(20, reply.size)
        assertEquals(0, Packets.checksum(pseudo, 0, pseudo.size))

        val app6 = ByteArray(16).also { it[15] = 2 }
        val remote6 = ByteArray(16).also { it[15] = 1 }
        val reply6 = Packets.buildUdpReply(UdpDatagram(6, app6, remote6, 40_000, 53, ByteArray(0)), "odd".toByteArray())
        assertEquals(UdpDatagram(6, remote6, app6, 53, 40_000, "odd".toByteArray()), Packets.parseUdp(reply6))
        // Addresses sit at 8 to 40; words 0,17 and 0,len sum like the IPv6 pseudo-header's length
        // and next-header fields.
        val pseudo6 = reply6.copyOfRange(8, 40) + byteArrayOf(0, 17, 0, (reply6.size - 40).toByte()) + reply6.copyOfRange(40, reply6.size)
        assertEquals(0, Packets.checksum(pseudo6, 0, pseudo6.size))
    }

    @Test
    fun dnsRefusesMalformedQueriesAndAnswersOnlyTheQuestion() {
        val header = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1)
        val question = byteArrayOf(3) + "www".toByteArray() + byteArrayOf(7) + "example".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        // OPT record: root name, type 41, UDP size 1024, no data.
        val edns = byteArrayOf(0, 0, 41, 4, 0, 0, 0, 0, 0, 0, 0)
        val query = header + question + edns

        assertEquals(DnsQuestion("www.example", 1, 1), DnsMessage.question(query))
        val nxdomain = DnsMessage.nxdomainResponse(query)!!
        // Flags 0x8183 mean response, recursion desired and available, rcode 3; the OPT record is
        // dropped.
        assertArrayEquals(byteArrayOf(0x12, 0x34, 0x81.toByte(), 0x83.toByte(), 0, 1, 0, 0, 0, 0, 0, 0) + question, nxdomain)

        val response = query.copyOf().also { it[2] = 0x81.toByte() }
        val pointer = header + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1)
        // Too short, a response, cut mid-question, a pointer as the name, and a question short one
        // byte.
        for (malformed in listOf(header.copyOf(11), response, query.copyOf(14), pointer, header + question.copyOf(question.size - 1))) {
            assertNull(DnsMessage.question(malformed))
            assertNull(DnsMessage.nxdomainResponse(malformed))
        }
    }
}
