package io.dallenia.commit.client

object Tcp {
    private const val TCP = 6

    /**
     * Parses an IPv4 or IPv6 packet carrying TCP. Null when the packet is not
     * a well-formed TCP packet. The payload is a copy, safe to reuse buffers behind it.
     */
    fun parse(packet: ByteArray): TcpSegment? {
        if (packet.isEmpty()) return null
        val version = (packet[0].toInt() ushr 4) and 0xF
        val header = when (version) {
            4 -> {
                if (packet.size < 20) return null
                // IHL counts 32-bit words, so a low nibble of 5 gives 20 bytes.
                val ipHeaderLen = (packet[0].toInt() and 0xF) * 4
                if ((packet[9].toInt() and 0xFF) != TCP) return null
                val totalLength = u16(packet, 2)
                // An IHL below 5 words cannot hold the fixed IPv4 header.
                if (totalLength > packet.size || ipHeaderLen < 20) return null
                Header(ipHeaderLen, packet.copyOfRange(12, 16), packet.copyOfRange(16, 20), totalLength)
            }
            6 -> {
                if (packet.size < 40) return null
                // Extension headers are not followed: a Next Header that isn't
                // TCP is not handled.
                if ((packet[6].toInt() and 0xFF) != TCP) return null
                val payloadLength = u16(packet, 4)
                // The IPv6 Payload Length does not count the 40-byte fixed header, so the datagram
                // ends at 40 plus that value.
                if (40 + payloadLength > packet.size) return null
                Header(40, packet.copyOfRange(8, 24), packet.copyOfRange(24, 40), 40 + payloadLength)
            }
            else -> return null
        }
        // Destructuring follows Header's field order, so tcpStart is the end of the IP header and
        // tcpEnd is the datagram end from the IP length field. Any bytes after that, such as link
        // padding, are left out of the payload.
        val (tcpStart, source, destination, tcpEnd) = header
        // A TCP header is at least 20 bytes, so the fixed fields read below must lie inside the
        // datagram.
        if (tcpStart + 20 > tcpEnd) return null
        // Data offset counts 32-bit words, so a nibble of 5 gives 20 bytes and 6 gives 24 (20 plus
        // a 4-byte option).
        val dataOffset = ((packet[tcpStart + 12].toInt() ushr 4) and 0xF) * 4
        if (dataOffset < 20 || tcpStart + dataOffset > tcpEnd) return null
        return TcpSegment(
            ipVersion = version,
            source = source,
            destination = destination,
            sourcePort = u16(packet, tcpStart),
            destinationPort = u16(packet, tcpStart + 2),
            sequence = u32(packet, tcpStart + 4),
            acknowledgement = u32(packet, tcpStart + 8),
            flags = packet[tcpStart + 13].toInt() and 0x3F,
            window = u16(packet, tcpStart + 14),
            payload = packet.copyOfRange(tcpStart + dataOffset, tcpEnd),
        )
    }

    /**
     * Builds a complete IP packet carrying [segment]. When [mss] is given, an
     * MSS option carrying it is added to the TCP header.
     */
    fun build(segment: TcpSegment, mss: Int? = null): ByteArray {
        val options = if (mss != null) {
            // MSS option: kind 2, length 4, value
            byteArrayOf(2, 4, (mss ushr 8).toByte(), mss.toByte())
        } else {
            ByteArray(0)
        }
        val dataOffset = 20 + options.size // already a multiple of 4
        val tcpLen = dataOffset + segment.payload.size
        val ipHeaderLen = if (segment.ipVersion == 4) 20 else 40
        val packet = ByteArray(ipHeaderLen + tcpLen)

        if (segment.ipVersion == 4) {
            // Version 4 with IHL 5, matching the fixed 20-byte header built here.
            packet[0] = 0x45
            put16(packet, 2, packet.size)
            packet[6] = 0x40 // don't fragment
            packet[8] = 64
            packet[9] = TCP.toByte()
            segment.source.copyInto(packet, 12)
            segment.destination.copyInto(packet, 16)
            // Computed while the checksum field is still zero, and over the 20-byte header only.
            put16(packet, 10, Packets.checksum(packet, 0, 20))
        } else {
            packet[0] = 0x60
            put16(packet, 4, tcpLen)
            packet[6] = TCP.toByte()
            packet[7] = 64
            segment.source.copyInto(packet, 8)
            segment.destination.copyInto(packet, 24)
        }

        val tcp = ipHeaderLen
        put16(packet, tcp, segment.sourcePort)
        put16(packet, tcp + 2, segment.destinationPort)
        put32(packet, tcp + 4, segment.sequence)
        put32(packet, tcp + 8, segment.acknowledgement)
        // The header length goes in the high nibble as words. For example, with MSS, 24 / 4 = 6,
        // which is stored as 0x60.
        packet[tcp + 12] = ((dataOffset / 4) shl 4).toByte()
        packet[tcp + 13] = segment.flags.toByte()
        put16(packet, tcp + 14, segment.window)
        options.copyInto(packet, tcp + 20)
        segment.payload.copyInto(packet, tcp + dataOffset)
        // Checksum over the pseudo-header and the TCP segment
        var sum = sum16(segment.source, 0, segment.source.size) +
            sum16(segment.destination, 0, segment.destination.size) +
            TCP +
            tcpLen +
            sum16(packet, tcp, tcpLen)
        // Folds carries back into the low 16 bits until none remain. For example, 0x1FFFE becomes
        // 0xFFFF.
        while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
        put16(packet, tcp + 16, sum.toInt().inv() and 0xFFFF)
        return packet
    }

    /** Checks the pseudo-header checksum of a packet. Built packets verify true. */
    fun verifyChecksum(packet: ByteArray): Boolean {
        val parsed = parse(packet) ?: return false
        // The IHL gives the header with its options, and the IP length field gives the datagram
        // end, so bytes after it are left out as parse leaves them out.
        val ipHeaderLen = if (parsed.ipVersion == 4) (packet[0].toInt() and 0xF) * 4 else 40
        val tcpLen = (if (parsed.ipVersion == 4) u16(packet, 2) else 40 + u16(packet, 4)) - ipHeaderLen
        var sum = sum16(parsed.source, 0, parsed.source.size) +
            sum16(parsed.destination, 0, parsed.destination.size) +
            TCP +
            tcpLen +
            sum16(packet, ipHeaderLen, tcpLen)
        while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
        // Summing the stored checksum along with the data gives 0xFFFF when the checksum is
        // correct.
        return sum and 0xFFFF == 0xFFFFL
    }

    /** One's-complement sum of 16-bit words, odd trailing byte padded high. */
    private fun sum16(bytes: ByteArray, offset: Int, length: Int): Long {
        var sum = 0L
        var i = offset
        val end = offset + length
        while (i + 1 < end) {
            sum += u16(bytes, i).toLong()
            i += 2
        }
        // An odd final byte counts as the high half of a word whose low half is zero.
        if (i < end) sum += (bytes[i].toInt() and 0xFF).toLong() shl 8
        return sum
    }

    private fun u16(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    /**
     * Returned as Long so sequence numbers above 0x7FFFFFFF stay positive.
     */
    private fun u32(b: ByteArray, at: Int): Long =
        (u16(b, at).toLong() shl 16) or u16(b, at + 2).toLong()

    private fun put16(b: ByteArray, at: Int, value: Int) {
        b[at] = (value ushr 8).toByte()
        b[at + 1] = value.toByte()
    }

    private fun put32(b: ByteArray, at: Int, value: Long) {
        put16(b, at, ((value ushr 16) and 0xFFFF).toInt())
        put16(b, at + 2, (value and 0xFFFF).toInt())
    }

    /** IP header facts needed to locate the TCP segment. */
    private data class Header(
        val end: Int, // where the IP header ends and TCP starts
        val source: ByteArray,
        val destination: ByteArray,
        val totalEnd: Int, // end of the datagram per the IP header, without padding
    )
}
