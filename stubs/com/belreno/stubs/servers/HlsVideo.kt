/*
 * The short plain video the hosted-video stand-in serves (test sources only), made at start: for
 * each rung of the ladder (240p…1080p), an H.264 stream (Constrained Baseline, 25 fps, 4 s
 * segments of one IDR frame then P frames that repeat it; each IDR a flat picture whose
 * brightness steps from segment to segment) in fragmented MP4 (init.mp4 + seg_<k>.m4s), with its
 * media playlist and the master playlist entries that carry each rung's real peak and average rate.
 */
package com.belreno.stubs.servers

import java.io.ByteArrayOutputStream
import java.util.Locale

/** The ladder's renditions. */
class HlsVideo {
    /** One rung: its size, init segment, media segments and media playlist. */
    class Rendition(val name: String, val width: Int, val height: Int, val init: ByteArray, val segments: List<ByteArray>) {
        /** Highest and mean rate over the segments, bits per second. */
        val peakBps = segments.maxOf { it.size } * 8 / SEGMENT_S
        val averageBps = segments.sumOf { it.size } * 8 / (SEGMENT_S * segments.size)

        /** The VOD media playlist of this rung (URIs relative to it). */
        val playlist: String = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:$SEGMENT_S\n#EXT-X-MEDIA-SEQUENCE:0\n")
            append("#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-INDEPENDENT-SEGMENTS\n#EXT-X-MAP:URI=\"init.mp4\"\n")
            segments.indices.forEach { append("#EXTINF:%.3f,\nseg_%d.m4s\n".format(Locale.ROOT, SEGMENT_S.toDouble(), it)) }
            append("#EXT-X-ENDLIST\n")
        }
    }

    /** Renditions by rung name, lowest first. */
    val rungs: Map<String, Rendition> = linkedMapOf(
        "240p" to (426 to 240), "360p" to (640 to 360), "480p" to (854 to 480),
        "720p" to (1280 to 720), "1080p" to (1920 to 1080),
    ).mapValues { (name, size) -> encode(name, size.first, size.second) }

    /** A master playlist listing the rungs [names] as `<rung>/media.m3u8`. */
    fun master(names: List<String>): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        for (r in names.mapNotNull { rungs[it] }) {
            append("#EXT-X-STREAM-INF:BANDWIDTH=${r.peakBps},AVERAGE-BANDWIDTH=${r.averageBps},")
            append("CODECS=\"avc1.42c028\",RESOLUTION=${r.width}x${r.height},FRAME-RATE=$FPS.000\n${r.name}/media.m3u8\n")
        }
    }

    private fun encode(name: String, width: Int, height: Int): Rendition {
        val mbW = (width + 15) / 16
        val mbH = (height + 15) / 16
        val sps = nal(0x67, Bits().apply {
            u(8, 66); u(8, 0xC0); u(8, 40); ue(0)
            // frame_num in 8 bits, picture order from frame_num, one reference frame.
            ue(4); ue(2); ue(1); u(1, 0)
            ue(mbW - 1); ue(mbH - 1); u(1, 1); u(1, 1)
            val cropX = mbW * 16 - width
            val cropY = mbH * 16 - height
            u(1, if (cropX + cropY > 0) 1 else 0)
            if (cropX + cropY > 0) { ue(0); ue(cropX / 2); ue(0); ue(cropY / 2) }
            u(1, 0)
        })
        // CAVLC, one slice group, no weighted prediction, QP 26, deblocking as default.
        val pps = nal(0x68, Bits().apply {
            ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0)
            se(0); se(0); se(0); u(1, 0); u(1, 0); u(1, 0)
        })
        val segments = (0 until SEGMENTS).map { k ->
            val frames = (0 until FRAMES_PER_SEGMENT).map { f -> if (f == 0) idr(mbW, mbH, k) else pSkip(mbW * mbH, f) }
            fragment(k, frames)
        }
        return Rendition(name, width, height, init(width, height, sps, pps), segments)
    }

    // An IDR frame: the first macroblock I_PCM with this segment's level, every other one
    // Intra16x16 DC-predicted from its neighbours with no residual, so the picture is flat.
    private fun idr(mbW: Int, mbH: Int, k: Int): ByteArray = nal(0x65, Bits().apply {
        ue(0); ue(7); ue(0); u(8, 0); ue(k % 2); u(1, 0); u(1, 0); se(0)
        ue(25)
        align()
        val y = 40 + k * 15 % 180
        repeat(256) { u(8, y) }
        repeat(128) { u(8, 128) }
        for (mb in 1 until mbW * mbH) {
            ue(3); ue(0); se(0)
            // The DC block's coeff_token with no coefficients: nC is 16 beside the I_PCM
            // macroblock (its only available neighbour), 0 elsewhere.
            if (mb == 1 || mb == mbW) u(6, 3) else u(1, 1)
        }
    })

    // A P frame whose macroblocks are all skipped: it repeats the previous frame.
    private fun pSkip(mbs: Int, frameNum: Int): ByteArray = nal(0x41, Bits().apply {
        ue(0); ue(5); ue(0); u(8, frameNum); u(1, 0); u(1, 0); u(1, 0); se(0)
        ue(mbs)
    })

    private fun nal(header: Int, rbsp: Bits): ByteArray {
        val raw = rbsp.apply { u(1, 1); align() }.bytes()
        val out = ByteArrayOutputStream()
        out.write(header)
        var zeros = 0
        for (b in raw) {
            // Emulation prevention: no 00 00 0x (x <= 3) inside a NAL unit.
            if (zeros >= 2 && (b.toInt() and 0xFF) <= 3) { out.write(3); zeros = 0 }
            out.write(b.toInt())
            zeros = if (b.toInt() == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private fun init(width: Int, height: Int, sps: ByteArray, pps: ByteArray): ByteArray {
        val avcC = box("avcC", byteArrayOf(1, 66, 0xC0.toByte(), 40, 0xFF.toByte(), 0xE1.toByte()), u16(sps.size), sps, byteArrayOf(1), u16(pps.size), pps)
        val avc1 = box("avc1", ByteArray(6), u16(1), ByteArray(16), u16(width), u16(height), u32(0x480000), u32(0x480000), u32(0), u16(1), ByteArray(32), u16(0x18), u16(0xFFFF), avcC)
        val stbl = box("stbl", full("stsd", 0, u32(1), avc1), full("stts", 0, u32(0)), full("stsc", 0, u32(0)), full("stsz", 0, u32(0), u32(0)), full("stco", 0, u32(0)))
        val dinf = box("dinf", full("dref", 0, u32(1), full("url ", 1)))
        val minf = box("minf", full("vmhd", 1, ByteArray(8)), dinf, stbl)
        val hdlr = full("hdlr", 0, u32(0), "vide".toByteArray(), ByteArray(12), "VideoHandler\u0000".toByteArray())
        val mdia = box("mdia", full("mdhd", 0, u32(0), u32(0), u32(TIMESCALE), u32(0), u16(0x55C4), u16(0)), hdlr, minf)
        val tkhd = full("tkhd", 3, u32(0), u32(0), u32(1), u32(0), u32(0), ByteArray(8), ByteArray(8), MATRIX, u32(width shl 16), u32(height shl 16))
        val mvhd = full("mvhd", 0, u32(0), u32(0), u32(1000), u32(0), u32(0x10000), u16(0x100), ByteArray(10), MATRIX, ByteArray(24), u32(2))
        val mvex = box("mvex", full("trex", 0, u32(1), u32(1), u32(0), u32(0), u32(0)))
        return box("ftyp", "isom".toByteArray(), u32(0x200), "isomiso6avc1mp41".toByteArray()) +
            box("moov", mvhd, box("trak", tkhd, mdia), mvex)
    }

    // A fragment: moof (sequence k + 1, decode time, one trun entry per frame) and its mdat.
    private fun fragment(k: Int, frames: List<ByteArray>): ByteArray {
        val samples = frames.map { u32(it.size) + it }
        fun moof(dataOffset: Int): ByteArray {
            val entries = samples.mapIndexed { i, s -> u32(FRAME_TICKS) + u32(s.size) + u32(if (i == 0) 0x02000000 else 0x01010000) }
            val trun = full("trun", 0x701, u32(samples.size), u32(dataOffset), *entries.toTypedArray())
            val tfdt = box("tfdt", byteArrayOf(1, 0, 0, 0), u32(0), u32(k * FRAMES_PER_SEGMENT * FRAME_TICKS))
            return box("moof", full("mfhd", 0, u32(k + 1)), box("traf", full("tfhd", 0x20000, u32(1)), tfdt, trun))
        }
        val size = moof(0).size
        return moof(size + 8) + box("mdat", *samples.toTypedArray())
    }

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        return u32(body.size + 8) + type.toByteArray() + body
    }

    private fun full(type: String, flags: Int, vararg parts: ByteArray): ByteArray = box(type, u32(flags), *parts)

    private fun u16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())

    private fun u32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    // Bit writer for NAL payloads: fixed-width and Exp-Golomb codes.
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var cur = 0
        private var n = 0

        fun u(bits: Int, v: Int) {
            for (i in bits - 1 downTo 0) {
                cur = (cur shl 1) or ((v shr i) and 1)
                if (++n == 8) { out.write(cur); cur = 0; n = 0 }
            }
        }

        fun ue(v: Int) {
            val len = 32 - Integer.numberOfLeadingZeros(v + 1)
            u(len - 1, 0)
            u(len, v + 1)
        }

        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)

        fun align() { while (n != 0) u(1, 0) }

        fun bytes(): ByteArray = out.toByteArray()
    }

    private companion object {
        const val FPS = 25
        const val SEGMENT_S = 4
        const val SEGMENTS = 12
        const val FRAMES_PER_SEGMENT = FPS * SEGMENT_S
        const val TIMESCALE = 90_000
        const val FRAME_TICKS = TIMESCALE / FPS
        val MATRIX = byteArrayOf(0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x40, 0, 0, 0)
    }
}
