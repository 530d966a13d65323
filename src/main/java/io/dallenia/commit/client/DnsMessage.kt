package io.dallenia.commit.client

import java.net.InetAddress

/**
 * Minimal DNS wire-format helpers: query parsing, NXDOMAIN synthesis,
 * the DoH resolver address set and DoH endpoint host list, and the
 * host decision for a parsed question.
 */
object DnsMessage {

    private const val HEADER_LENGTH = 12

    /** Extract QNAME/QTYPE/QCLASS from a DNS datagram, or null if it is not a standard query. */
    fun question(datagram: ByteArray): DnsQuestion? {
        // Anything shorter than the fixed 12-byte header cannot hold flags or counts, so it is
        // rejected before any index is read.
        if (datagram.size < HEADER_LENGTH) return null
        // QR bit (0x8000) set = response, not a query.
        val flags = ((datagram[2].toInt() and 0xff) shl 8) or (datagram[3].toInt() and 0xff)
        // A datagram with QR set is a response, and answering it would only feed a reply back to
        // the sender.
        if (flags and 0x8000 != 0) return null
        val qdCount = ((datagram[4].toInt() and 0xff) shl 8) or (datagram[5].toInt() and 0xff)
        // A zero QDCOUNT has no question to judge. Only the first question is parsed even when
        // QDCOUNT is above 1.
        if (qdCount < 1) return null
        var offset = HEADER_LENGTH
        val labels = mutableListOf<String>()
        while (true) {
            if (offset >= datagram.size) return null
            val length = datagram[offset].toInt() and 0xff
            if (length == 0) {
                offset += 1
                break
            }
            // Either of the top two bits set marks a compression pointer or a reserved label type.
            // Neither can be followed safely at this point, so the datagram is rejected instead of
            // misreading it.
            if (length and 0xc0 != 0) return null // compression inside qname is invalid here
            // A label must fit in the datagram. For example, length 7 at offset 12 needs bytes
            // 13..19, so the size must be at least 20.
            if (offset + 1 + length > datagram.size) return null
            labels += String(datagram, offset + 1, length)
            offset += 1 + length
            // The check runs after the append, so a name with its 128th label is rejected. This
            // bounds the loop on crafted input.
            if (labels.size > 127) return null // too many labels
        }
        // QTYPE and QCLASS take 2 bytes each after the root label.
        if (offset + 4 > datagram.size) return null
        val qType = ((datagram[offset].toInt() and 0xff) shl 8) or (datagram[offset + 1].toInt() and 0xff)
        val qClass = ((datagram[offset + 2].toInt() and 0xff) shl 8) or (datagram[offset + 3].toInt() and 0xff)
        return DnsQuestion(labels.joinToString("."), qType, qClass)
    }

    /**
     * Build the NXDOMAIN response for [query]: flip the QR bit on, keep the id,
     * opcode, RD and the question section, zero every other count, rcode = NXDOMAIN (3).
     */
    fun nxdomainResponse(query: ByteArray): ByteArray? {
        // Only the header and question are copied. An answer, authority or additional section in
        // the query, such as an EDNS record, is dropped, which is why those counts are zeroed.
        val questionEnd = questionSectionEnd(query) ?: return null
        val response = query.copyOfRange(0, questionEnd)
        // Byte 2: QR=1, keep opcode (bits 0x78) and RD (bit 0x01), clear AA/TC.
        response[2] = (0x80 or (query[2].toInt() and 0x78) or (query[2].toInt() and 0x01)).toByte()
        // Byte 3: RA=1, Z=0, rcode=NXDOMAIN (3).
        response[3] = (0x80 or 0x03).toByte()
        // QDCOUNT=1, ANCOUNT/NSCOUNT/ARCOUNT=0.
        response[4] = 0
        // QDCOUNT is forced to 1 because the copy holds exactly the one question that was
        // measured.
        response[5] = 1
        for (i in 6 until HEADER_LENGTH) response[i] = 0
        return response
    }

    /** Returns the offset just past the question section, or null when malformed. */
    private fun questionSectionEnd(datagram: ByteArray): Int? {
        // question() has already checked every label length, the terminator and the 4 trailing
        // bytes. That is why the rescan below can skip bounds and pointer checks.
        question(datagram) ?: return null // also validates qdCount and header shape
        var offset = HEADER_LENGTH
        while (offset < datagram.size) {
            val length = datagram[offset].toInt() and 0xff
            offset += 1
            if (length == 0) break
            offset += length
        }
        // This mirrors question()'s trailing check so the returned end never exceeds the datagram.
        if (offset + 4 > datagram.size) return null
        return offset + 4
    }

    /** True when [address] (4 or 16 raw bytes) is a known public DoH resolver's literal IP. */
    fun isDohResolver(address: ByteArray): Boolean = DOH_RESOLVERS.contains(address.toList())

    /** True when [rawName] is the canary domain `use-application-dns.net`,
     *  or a known DoH endpoint host or a subdomain of one. */
    fun isDohEndpoint(rawName: String): Boolean {
        // Normalizing first lets differently written forms of a name match the lowercase entries.
        val name = RuleSet.normalize(rawName)
        if (name == DOH_CANARY) return true
        // The leading dot stops "notdns.google" from matching "dns.google", while "a.dns.google"
        // still matches.
        return DOH_HOSTS.any { name == it || name.endsWith(".$it") }
    }

    /**
     * Host decision for a question: only class IN (1) and ANY (255) are
     * checked against [rules]; anything else passes.
     */
    fun decision(question: DnsQuestion, rules: RuleSet): HostDecision {
        // 1 is IN and 255 is ANY. Other classes are not Internet names, so no rule applies to
        // them.
        if (question.klass != 1 && question.klass != 255) return HostDecision.Pass
        return rules.decide(question.name)
    }

    /** The DoH canary domain. */
    const val DOH_CANARY = "use-application-dns.net"

    /** Hostnames of known DoH endpoints; [isDohEndpoint] matches them and their subdomains. */
    val DOH_HOSTS: List<String> = listOf(
        // Cloudflare
        "cloudflare-dns.com", "one.one.one.one",
        // Google
        "dns.google",
        // Quad9
        "quad9.net",
        // NextDNS
        "nextdns.io",
        // OpenDNS / Cisco
        "doh.opendns.com", "doh.familyshield.opendns.com", "doh.sandbox.opendns.com", "doh.umbrella.com",
        // AdGuard
        "adguard.com", "adguard-dns.com",
        // Cleanbrowsing
        "doh.cleanbrowsing.org",
        // Control D
        "controld.com",
        "dns.sb", "dns.alidns.com", "doh.pub", "dns.mullvad.net", "doh.mullvad.net",
        "dns0.eu", "doh.libredns.gr", "dns.digitale-gesellschaft.ch",
        "doh.ffmuc.net", "dns.switch.ch", "dns.brave.com", "dns.comss.one", "dns.aa.net.uk",
        "doh.applied-privacy.net", "dns.njal.la",
        "doh.dnslify.com", "dns.decloudus.com", "dns.seby.io", "doh.tiar.app", "doh.crypto.sx",
        "dns.bebasid.com", "doh.xfinity.com", "dns.cloudflare.com",
        "dns.rabbitdns.org", "doh.li", "dns.dnswarden.com", "dns.oszx.co", "doh.dnsforfamily.com",
        "resolver.dnscrypt.info"
    )

    /** Raw addresses (4 or 16 bytes) of known public DoH resolvers. */
    val DOH_RESOLVERS: Set<List<Byte>> = listOf(
        "1.1.1.1", "1.0.0.1", "1.1.1.2", "1.0.0.2", "1.1.1.3", "1.0.0.3",
        "8.8.8.8", "8.8.4.4",
        "9.9.9.9", "9.9.9.10", "9.9.9.11", "149.112.112.112", "149.112.112.10", "149.112.112.11",
        "94.140.14.14", "94.140.15.15", "94.140.14.15", "94.140.15.16",
        "208.67.222.222", "208.67.220.220", "208.67.222.123", "208.67.220.123",
        "45.90.28.0", "45.90.30.0",
        "185.222.222.222", "45.11.45.11",
        "76.76.2.0", "76.76.10.0",
        "194.242.2.2", "194.242.2.3", "194.242.2.4", "194.242.2.5", "194.242.2.6",
        "185.228.168.9", "185.228.169.9", "185.228.168.168", "185.228.169.168",
        "185.228.168.10", "185.228.169.11",
        "193.110.81.0", "185.253.5.0", "193.110.81.9", "185.253.5.9",
        "76.76.19.19", "76.223.122.150", "8.20.247.20", "8.26.56.26",
        "2606:4700:4700::1111", "2606:4700:4700::1001", "2606:4700:4700::1112", "2606:4700:4700::1002",
        "2606:4700:4700::1113", "2606:4700:4700::1003",
        "2001:4860:4860::8888", "2001:4860:4860::8844",
        "2620:fe::fe", "2620:fe::9", "2620:fe::10", "2620:fe::11",
        "2620:fe::fe:10", "2620:fe::fe:11",
        "2a10:50c0::ad1:ff", "2a10:50c0::ad2:ff", "2a10:50c0::bad1:ff", "2a10:50c0::bad2:ff",
        "2620:119:35::35", "2620:119:53::53",
        "2a07:a8c0::", "2a07:a8c1::", "2a09::", "2a11::",
        "2606:1a40::", "2606:1a40:1::",
        "2a07:e340::2", "2a07:e340::3", "2a07:e340::4",
        "2a0d:2a00:1::", "2a0d:2a00:2::", "2a0d:2a00:1::1", "2a0d:2a00:2::1",
        "2a0f:fc80::", "2a0f:fc81::", "2a0f:fc80::9", "2a0f:fc81::9"
    ).map { InetAddress.getByName(it).address.toList() }.toSet()
}
