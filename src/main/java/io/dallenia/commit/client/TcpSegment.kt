/*
 * Holds one TCP segment's addresses, ports, sequence numbers, flags, window and payload, and reads
 * single flags by masking the flags field.
 */
package io.dallenia.commit.client

data class TcpSegment(
    val ipVersion: Int,
    val source: ByteArray,
    val destination: ByteArray,
    val sourcePort: Int,
    val destinationPort: Int,
    val sequence: Long,
    val acknowledgement: Long,
    val flags: Int,
    val window: Int,
    val payload: ByteArray,
) {
    /**
     * Each check is true when its bit is set, so flags 0x12 (SYN or ACK) report both syn and ack.
     */
    val syn get() = (flags and SYN) != 0
    val ack get() = (flags and ACK) != 0
    val fin get() = (flags and FIN) != 0
    val rst get() = (flags and RST) != 0

    /**
     * These bit values follow the flag bits of the TCP header.
     */
    companion object {
        const val FIN = 0x01
        const val SYN = 0x02
        const val RST = 0x04
        const val PSH = 0x08
        const val ACK = 0x10
    }
}
