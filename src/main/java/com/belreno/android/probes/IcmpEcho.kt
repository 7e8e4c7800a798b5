package com.belreno.android.probes

/**
 * Builders and parsers for ICMPv4 echo request/reply messages.
 *
 * An echo message starts with an eight-byte header (type, code, checksum,
 * identifier, sequence number) followed by the payload. The checksum is the
 * one's-complement Internet checksum computed over the entire ICMP message
 * (header + payload) per RFC 1071.
 */
object IcmpEcho {
    /** ICMPv4 type for an echo request. */
    const val TYPE_ECHO_REQUEST: Int = 8
    /** ICMPv4 type for an echo reply. */
    const val TYPE_ECHO_REPLY: Int = 0

    /** Number of header bytes (type + code + checksum + identifier + sequence). */
    private const val HEADER_SIZE: Int = 8

    /** Default payload used when none is provided. */
    private val DEFAULT_PAYLOAD: ByteArray = "wifi-monitor".toByteArray(Charsets.US_ASCII)

    /**
     * Build a fully-formed ICMP echo request frame. The returned array includes
     * the eight-byte header (with the one's-complement checksum already filled in)
     * plus [payload].
     *
     * @param identifier 16-bit identifier.
     * @param seq       16-bit sequence number.
     * @param payload   Optional payload bytes; defaults to ASCII `"wifi-monitor"`.
     */
    fun buildEchoRequest(
        identifier: Int,
        seq: Int,
        payload: ByteArray = DEFAULT_PAYLOAD,
    ): ByteArray {
        // The identifier and sequence are truncated to their low 16 bits, so a value of 0x1_0005
        // is sent as 0x0005.
        val buffer = ByteArray(HEADER_SIZE + payload.size)
        buffer[0] = TYPE_ECHO_REQUEST.toByte()
        buffer[1] = 0
        // bytes 2..3 hold the checksum; zero while computing then patched in below.
        buffer[4] = ((identifier ushr 8) and 0xFF).toByte()
        buffer[5] = (identifier and 0xFF).toByte()
        buffer[6] = ((seq ushr 8) and 0xFF).toByte()
        buffer[7] = (seq and 0xFF).toByte()
        payload.copyInto(buffer, HEADER_SIZE)

        // The new array starts zero-filled, so bytes 2..3 are zero while the sum is taken, and the
        // checksum covers the payload too.
        val sum = checksum(buffer)
        buffer[2] = ((sum ushr 8) and 0xFF).toByte()
        buffer[3] = (sum and 0xFF).toByte()
        return buffer
    }

    /**
     * One's-complement Internet checksum (RFC 1071) over the header plus payload
     * of an ICMP message, with the checksum field zeroed.
     */
    fun checksum(data: ByteArray): Int {
        var sum = 0L
        var i = 0
        // Adding into a Long keeps the running sum of 16-bit words from overflowing on large
        // payloads.
        while (i + 1 < data.size) {
            val hi = data[i].toInt() and 0xFF
            val lo = data[i + 1].toInt() and 0xFF
            sum += ((hi shl 8) or lo).toLong()
            i += 2
        }
        if (i < data.size) {
            // An odd trailing byte counts as the high byte of a zero-padded word, so 0xAB adds
            // 0xAB00.
            sum += (data[i].toInt() and 0xFF).toLong().shl(8)
        }
        // Carries fold back into the low 16 bits until none remain, so 0x1_2345 becomes 0x2346.
        while (sum shr 16 != 0L) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        return ((sum.inv()) and 0xFFFF).toInt()
    }

    /**
     * True when [reply] is an ICMP echo reply matching the [expectedSeq].
     */
    fun isEchoReply(reply: ByteArray, expectedSeq: Int): Boolean {
        // Rejects short frames before bytes 6..7 are read; only the type and sequence are checked,
        // not the identifier.
        if (reply.size < HEADER_SIZE) return false
        val type = reply[0].toInt() and 0xFF
        if (type != TYPE_ECHO_REPLY) return false
        val seq = ((reply[6].toInt() and 0xFF) shl 8) or (reply[7].toInt() and 0xFF)
        return seq == expectedSeq
    }
}
