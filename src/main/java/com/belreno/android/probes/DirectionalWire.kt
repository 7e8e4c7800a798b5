/*
 * Encodes HELLO and TEST datagrams and decodes SESSION and REPLY datagrams, all big-endian behind
 * a 4-byte header of magic, version and type. A client sends HELLO with a token and decodes the
 * SESSION answer for its session id and nonce. Each later TEST carries that id and nonce in a
 * fixed 128-byte packet. A REPLY is read at fixed offsets, and malformed input decodes to null
 * rather than throwing.
 */
package com.belreno.android.probes

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pure, socket-free codec for the directional-UDP reflector's wire format.
 */
object DirectionalWire {
    const val VERSION: Int = 1
    const val T_TEST: Int = 1
    const val T_REPLY: Int = 2
    const val T_HELLO: Int = 3
    const val T_SESSION: Int = 4

    val MAGIC: ByteArray = byteArrayOf('D'.code.toByte(), 'L'.code.toByte()) // "DL"

    /** Fixed datagram size of every TEST and REPLY packet. */
    const val PACKET_SIZE: Int = 128

    const val REFL_ID_LEN: Int = 8
    const val NONCE_LEN: Int = 8
    const val HELLO_SIZE: Int = 8
    const val SESSION_SIZE: Int = 16
    const val REPLY_BODY_MIN: Int = 56  // 40 + NONCE_LEN + REFL_ID_LEN

    /** Decoded T_SESSION reply to a HELLO. */
    class Session(val sessionId: Int, val nonce: ByteArray)

    /** Decoded T_REPLY. */
    class Reply(
        val sessionId: Int,
        val reflectorSeq: Int,
        val clientSeq: Int,
        val t1: Double,
        val t2: Double,
        val t3: Double,
        val nonce: ByteArray,
        val reflId: String,
    )

    /**
     * Layout is the 4-byte header, then the token at offset 4, which fills HELLO_SIZE exactly.
     */
    fun encodeHello(clientToken: Int): ByteArray {
        val buf = ByteBuffer.allocate(HELLO_SIZE).order(ByteOrder.BIG_ENDIAN)
        putHeader(buf, T_HELLO)
        buf.putInt(clientToken)
        return buf.array()
    }

    /**
     * Layout: session id at offset 4, clientSeq at 8, t1 at 12 and nonce at 20 to 27; the
     * remaining 100 bytes stay zero because allocate zero-fills.
     */
    fun encodeTest(sessionId: Int, clientSeq: Int, t1: Double, nonce: ByteArray): ByteArray {
        val buf = ByteBuffer.allocate(PACKET_SIZE).order(ByteOrder.BIG_ENDIAN)
        putHeader(buf, T_TEST)
        buf.putInt(sessionId)
        buf.putInt(clientSeq)
        buf.putDouble(t1)
        // Forces the nonce to 8 bytes so the packet layout holds; a 5-byte nonce becomes those 5
        // bytes plus 3 zeros.
        val n = fixedWidth(nonce, NONCE_LEN)
        buf.put(n)
        return buf.array()
    }

    /** Decodes a T_SESSION packet, or null if malformed. */
    fun decodeSession(data: ByteArray): Session? {
        if (!validHeader(data, T_SESSION, SESSION_SIZE)) return null
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val sessionId = buf.getInt(4)
        val nonce = data.copyOfRange(8, 8 + NONCE_LEN)
        return Session(sessionId, nonce)
    }

    /** Decodes a T_REPLY packet, or null if malformed. */
    fun decodeReply(data: ByteArray): Reply? {
        // An exact 128-byte size is required, so the 56-byte minimum in validHeader is always met
        // here.
        if (data.size != PACKET_SIZE) return null
        if (!validHeader(data, T_REPLY, REPLY_BODY_MIN)) return null
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val sessionId = buf.getInt(4)
        val reflectorSeq = buf.getInt(8)
        val clientSeq = buf.getInt(12)
        // REPLY puts reflectorSeq at offset 8, so clientSeq sits at 12 and t1 at 16, unlike TEST
        // where t1 is at 12.
        val t1 = buf.getDouble(16)
        val t2 = buf.getDouble(24)
        val t3 = buf.getDouble(32)
        val nonce = data.copyOfRange(40, 40 + NONCE_LEN)
        val refl = data.copyOfRange(48, 48 + REFL_ID_LEN)
        return Reply(sessionId, reflectorSeq, clientSeq, t1, t2, t3, nonce, reflIdString(refl))
    }

    /** reflId is right-padded with NULs; strip trailing NULs and decode as US-ASCII. */
    fun reflIdString(raw: ByteArray): String {
        var end = raw.size
        // Only trailing NULs are stripped; for "ab" followed by six NULs, end stops at 2.
        while (end > 0 && raw[end - 1].toInt() == 0) end--
        return String(raw, 0, end, Charsets.US_ASCII)
    }

    private fun putHeader(buf: ByteBuffer, ptype: Int) {
        buf.put(MAGIC[0]); buf.put(MAGIC[1]); buf.put(VERSION.toByte()); buf.put(ptype.toByte())
    }

    /**
     * The size >= 4 check keeps the header indexing in bounds even when minLen is smaller.
     */
    private fun validHeader(data: ByteArray, ptype: Int, minLen: Int): Boolean =
        data.size >= minLen && data.size >= 4 &&
            data[0] == MAGIC[0] && data[1] == MAGIC[1] &&
            data[2].toInt() == VERSION && data[3] == ptype.toByte()

    /** Pad or truncate [d] to exactly [len] bytes. */
    private fun fixedWidth(d: ByteArray, len: Int): ByteArray {
        // An input already of the right length is returned as-is, without copying.
        if (d.size == len) return d
        val out = ByteArray(len)
        System.arraycopy(d, 0, out, 0, minOf(d.size, len))
        return out
    }
}
