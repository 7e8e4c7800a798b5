package com.belreno.android.probes

import java.io.ByteArrayOutputStream

/** Minimal RFC 1035 DNS query packet builder. */
internal object DnsPacket {
    /**
     * Only the low 16 bits of txnId reach the wire.
     */
    fun buildQuery(txnId: Int, qname: String = "www.google.com"): ByteArray {
        val out = ByteArrayOutputStream()
        // Header: 6 × 2 bytes
        out.write((txnId ushr 8) and 0xFF)
        out.write(txnId and 0xFF)
        out.write(0x01); out.write(0x00) // flags: standard query, recursion desired
        out.write(0x00); out.write(0x01) // QDCOUNT = 1
        out.write(0x00); out.write(0x00) // ANCOUNT = 0
        out.write(0x00); out.write(0x00) // NSCOUNT = 0
        out.write(0x00); out.write(0x00) // ARCOUNT = 0
        // QNAME: length-prefixed labels
        for (label in qname.split(".")) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0x00) // root label
        out.write(0x00); out.write(0x01) // QTYPE = A
        out.write(0x00); out.write(0x01) // QCLASS = IN
        return out.toByteArray()
    }
    fun txnIdMatches(response: ByteArray, expectedTxnId: Int): Boolean {
        if (response.size < 2) return false
        // The response id is read as an unsigned 16-bit value, so an expectedTxnId outside
        // 0..65535 never matches.
        return ((response[0].toInt() and 0xFF) shl 8 or (response[1].toInt() and 0xFF)) == expectedTxnId
    }
}
