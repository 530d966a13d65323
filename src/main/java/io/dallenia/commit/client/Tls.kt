package io.dallenia.commit.client

/**
 * Extract the TLS ClientHello Server Name from [bytes] (the start of the
 * stream), or null if it is not a TLS ClientHello or has no SNI.
 * Every read is bounds-checked; the parser never indexes past [bytes].
 */
object Tls {

    object Incomplete

    /**
     * The SNI extracted from a buffered ClientHello, [Incomplete] when more
     * bytes are needed before anything can be decided, or null when the bytes
     * show no TLS ClientHello or no SNI at all.
     */
    fun serverName(bytes: ByteArray): Any? {
        // Five bytes cover the record header: type(1), version(2), length(2); fewer cannot be
        // judged yet.
        if (bytes.size < 5) return Incomplete
        if (bytes[0].toInt() and 0xff != 0x16) return null // not a TLS handshake record
        val recordLen = u16(bytes, 3)
        // The whole record must be buffered before parsing; a ClientHello split across several
        // records is not reassembled.
        if (bytes.size < 5 + recordLen) return Incomplete
        var p = 5
        val end = 5 + recordLen

        // Handshake header.
        if (p + 4 > end) return null
        if (bytes[p].toInt() and 0xff != 0x01) return null // not ClientHello
        // Handshake length is 24-bit: one high byte plus a u16, e.g. 00 01 fc gives 508.
        val hsLen = ((bytes[p + 1].toInt() and 0xff) shl 16) or u16(bytes, p + 2)
        p += 4
        val hsEnd = p + hsLen
        if (hsEnd > end) return null

        // ClientHello body: version(2) + random(32) + session_id.
        p += 2 + 32
        if (p + 1 > hsEnd) return null
        // Skips the session_id length byte plus that many bytes, up to 255.
        p += 1 + (bytes[p].toInt() and 0xff)
        // cipher_suites.
        if (p + 2 > hsEnd) return null
        p += 2 + u16(bytes, p)
        // compression_methods.
        if (p + 1 > hsEnd) return null
        p += 1 + (bytes[p].toInt() and 0xff)
        // extensions.
        if (p + 2 > hsEnd) return null
        val extEnd = p + 2 + u16(bytes, p)
        p += 2
        if (extEnd > hsEnd) return null

        while (p + 4 <= extEnd) {
            val extType = u16(bytes, p)
            val extLen = u16(bytes, p + 2)
            p += 4
            // An extension running past the extensions block means the bytes are malformed, so the
            // answer is null rather than Incomplete.
            if (p + extLen > extEnd) return null
            if (extType == 0x0000) {
                // server_name extension: list_len(2) then entries.
                var q = p + 2
                // Entries are bounded by the extension length; the two-byte list length itself is
                // not checked.
                while (q + 3 <= p + extLen) {
                    val nameType = bytes[q].toInt() and 0xff
                    val nameLen = u16(bytes, q + 1)
                    q += 3
                    if (q + nameLen > p + extLen) return null
                    // Only host_name entries, type 0, are returned; other name types are skipped.
                    if (nameType == 0x00) {
                        return String(bytes, q, nameLen, Charsets.US_ASCII)
                    }
                    q += nameLen
                }
                return null
            }
            p += extLen
        }
        return null
    }

    /**
     * Big-endian, as TLS fields are; callers check that at and at + 1 lie within bytes.
     */
    private fun u16(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)
}
