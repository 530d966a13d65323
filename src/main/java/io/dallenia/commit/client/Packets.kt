package io.dallenia.commit.client

/** Reads and builds IPv4/IPv6 + UDP packets. */
internal object Packets {

    private const val UDP = 17

    /** Decodes a captured IP packet if it carries UDP, or `null` for anything else (ICMP, TCP). */
    fun parseUdp(packet: ByteArray): UdpDatagram? {
        if (packet.isEmpty()) return null
        // The high nibble of the first byte is the IP version for both IPv4 and IPv6.
        val version = (packet[0].toInt() ushr 4) and 0x0F
        return when (version) {
            4 -> parseIpv4(packet)
            6 -> parseIpv6(packet)
            else -> null
        }
    }

    private fun parseIpv4(packet: ByteArray): UdpDatagram? {
        if (packet.size < 20) return null
        // IHL counts 32-bit words, so a value of 5 gives 20 bytes, and options push the UDP header
        // further in.
        val ihl = (packet[0].toInt() and 0x0F) * 4
        if (ihl < 20 || packet.size < ihl + 8) return null
        if (packet[9].toInt() and 0xFF != UDP) return null
        val totalLength = u16(packet, 2)
        // Total length is trusted only within the captured bytes, so trailing padding is ignored.
        if (totalLength < ihl + 8 || totalLength > packet.size) return null
        val udpLength = u16(packet, ihl + 4)
        // The UDP length must fit inside the IP packet; payload runs from ihl+8 to ihl+udpLength.
        if (udpLength < 8 || ihl + udpLength > totalLength) return null
        return UdpDatagram(
            ipVersion = 4,
            source = packet.copyOfRange(12, 16),
            destination = packet.copyOfRange(16, 20),
            sourcePort = u16(packet, ihl),
            destinationPort = u16(packet, ihl + 2),
            payload = packet.copyOfRange(ihl + 8, ihl + udpLength),
        )
    }

    private fun parseIpv6(packet: ByteArray): UdpDatagram? {
        // 48 bytes covers the fixed 40-byte IPv6 header plus the 8-byte UDP header.
        if (packet.size < 48) return null
        // Extension headers are not followed.
        if (packet[6].toInt() and 0xFF != UDP) return null
        val payloadLength = u16(packet, 4)
        if (payloadLength < 8 || 40 + payloadLength > packet.size) return null
        val udpLength = u16(packet, 44)
        // The IPv6 payload length already excludes the 40-byte header, so udpLength is compared
        // with it directly.
        if (udpLength < 8 || udpLength > payloadLength) return null
        return UdpDatagram(
            ipVersion = 6,
            source = packet.copyOfRange(8, 24),
            destination = packet.copyOfRange(24, 40),
            sourcePort = u16(packet, 40),
            destinationPort = u16(packet, 42),
            payload = packet.copyOfRange(48, 40 + udpLength),
        )
    }

    /** Builds a reply packet back to the device, swapping source and destination so the answer
     *  arrives where the query came from. */
    fun buildUdpReply(request: UdpDatagram, payload: ByteArray): ByteArray = when (request.ipVersion) {
        // The request's destination becomes the reply's source, so the reply appears to come from
        // the address the device queried.
        4 -> buildIpv4(request.destination, request.source, request.destinationPort, request.sourcePort, payload)
        else -> buildIpv6(request.destination, request.source, request.destinationPort, request.sourcePort, payload)
    }

    private fun buildIpv4(src: ByteArray, dst: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
        val totalLength = 20 + 8 + payload.size
        val out = ByteArray(totalLength)
        // 0x45 means version 4 with IHL 5, a 20-byte header with no options.
        out[0] = 0x45
        put16(out, 2, totalLength)
        out[6] = 0x40 // don't-fragment
        out[8] = 0x40 // ttl 64
        out[9] = UDP.toByte()
        src.copyInto(out, 12)
        dst.copyInto(out, 16)
        // The header checksum field is still zero here, as the sum needs; it covers only the 20
        // header bytes.
        put16(out, 10, checksum(out, 0, 20))
        // The UDP checksum is written after the IP header, because the IP checksum does not cover
        // the payload.
        writeUdp(out, 20, srcPort, dstPort, payload, pseudoSum(src, dst, 8 + payload.size))
        return out
    }

    private fun buildIpv6(src: ByteArray, dst: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
        val udpLength = 8 + payload.size
        val out = ByteArray(40 + udpLength)
        // Version 6 with traffic class and flow label zero.
        out[0] = 0x60
        put16(out, 4, udpLength)
        out[6] = UDP.toByte()
        out[7] = 0x40 // hop limit
        src.copyInto(out, 8)
        dst.copyInto(out, 24)
        writeUdp(out, 40, srcPort, dstPort, payload, pseudoSum(src, dst, udpLength))
        return out
    }

    private fun writeUdp(out: ByteArray, at: Int, srcPort: Int, dstPort: Int, payload: ByteArray, pseudo: Long) {
        put16(out, at, srcPort)
        put16(out, at + 2, dstPort)
        put16(out, at + 4, 8 + payload.size)
        payload.copyInto(out, at + 8)
        // The checksum field is still zero during summing, so it adds nothing to the total.
        var sum = pseudo + sum16(out, at, 8 + payload.size)
        // Carries are folded back in; for example 0x1_2345 becomes 0x2346.
        while (sum ushr 16 != 0L) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        val checksum = (sum.inv() and 0xFFFF).toInt()
        // A computed-zero UDP checksum is transmitted as all ones in IPv4; IPv6 forbids zero.
        put16(out, at + 6, if (checksum == 0) 0xFFFF else checksum)
    }

    /** Pseudo-header sum for the UDP checksum in both IP versions (src + dst + proto + length). */
    private fun pseudoSum(src: ByteArray, dst: ByteArray, udpLength: Int): Long =
        sum16(src, 0, src.size) + sum16(dst, 0, dst.size) + UDP + udpLength

    /** The RFC 1071 one's-complement internet checksum over `length` bytes from `offset`. */
    fun checksum(bytes: ByteArray, offset: Int, length: Int): Int {
        var sum = sum16(bytes, offset, length)
        while (sum ushr 16 != 0L) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        return (sum.inv() and 0xFFFF).toInt()
    }

    /** Adds the 16-bit words of a range to a running sum, padding an odd trailing byte. */
    private fun sum16(data: ByteArray, offset: Int, length: Int): Long {
        var sum = 0L
        var i = offset
        val end = offset + length
        while (i + 1 < end) {
            sum += u16(data, i).toLong()
            i += 2
        }
        if (i < end) {
            // An odd last byte is treated as the high half of a word padded with a zero byte.
            sum += (data[i].toInt() and 0xFF) shl 8
        }
        return sum
    }

    private fun u16(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

    private fun put16(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value ushr 8).toByte()
        data[offset + 1] = value.toByte()
    }
}
