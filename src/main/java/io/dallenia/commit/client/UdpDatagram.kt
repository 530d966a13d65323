package io.dallenia.commit.client

/** The UDP fields of a tunnel packet. */
data class UdpDatagram(
    val ipVersion: Int,
    val source: ByteArray,
    val destination: ByteArray,
    val sourcePort: Int,
    val destinationPort: Int,
    val payload: ByteArray,
) {
    /**
     * Arrays compare by content, since ByteArray equality would otherwise be by identity.
     */
    override fun equals(other: Any?): Boolean =
        other is UdpDatagram &&
            ipVersion == other.ipVersion &&
            source.contentEquals(other.source) &&
            destination.contentEquals(other.destination) &&
            sourcePort == other.sourcePort &&
            destinationPort == other.destinationPort &&
            payload.contentEquals(other.payload)

    // Arrays are left out so the hash stays consistent with the content-based equals.
    override fun hashCode(): Int = ipVersion * 31 + sourcePort * 7 + destinationPort
}
