package com.belreno.android.services

import com.belreno.android.model.MarkerKind
import java.io.File

/**
 * Disk outbox of parked markers. One file per (captureId, kind[, suffix]),
 * so re-enqueueing the same marker overwrites the same file (fixed key).
 */
class MarkerOutbox(private val dir: File) {
    init { dir.mkdirs() }

    private fun fileFor(captureId: String, kind: MarkerKind, suffix: String?): File {
        // With a suffix, the file becomes "<captureId>__<kind>-<suffix>.json".
        val typed = suffix?.let { "${kind.wireName}-$it" } ?: kind.wireName
        // keyFor splits on the first "__". A captureId containing "__" would be split there.
        return File(dir, "${captureId}__$typed.json")
    }

    fun enqueue(captureId: String, kind: MarkerKind, json: String, suffix: String? = null) {
        fileFor(captureId, kind, suffix).writeText(json)
    }

    fun clear(captureId: String, kind: MarkerKind, suffix: String? = null) {
        fileFor(captureId, kind, suffix).delete()
    }

    /** Pending marker files, oldest first. */
    fun pending(): List<File> = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
        ?.sortedBy { it.lastModified() }
        ?: emptyList()

    fun delete(file: File) {
        file.delete()
    }

    /** Drop markers older than [ttlMs] (two days by default); returns how many were removed. */
    fun prune(nowMs: Long, ttlMs: Long = MARKER_TTL_MS): Int {
        var removed = 0
        for (f in pending()) {
            // Strictly greater, so a marker exactly ttlMs old is kept.
            if (nowMs - f.lastModified() > ttlMs) {
                f.delete()
                removed++
            }
        }
        return removed
    }

    companion object {
        /**
         * 172,800,000 ms = 48 hours.
         */
        const val MARKER_TTL_MS = 172_800_000L

        /**
         * Object key "c/<captureId>/<kind>[-<suffix>].json" for an outbox marker
         * file named "<captureId>__<kind>[-<suffix>].json".
         * Returns null for names that aren't "<captureId>__<kind>...".
         */
        fun keyFor(file: File): String? {
            val stem = file.name.removeSuffix(".json")
            val i = stem.indexOf("__")
            // Rejects names with no "__" (i = -1), an empty captureId (i = 0), or an empty kind
            // after the separator.
            if (i <= 0 || i + 2 >= stem.length) return null
            val captureId = stem.substring(0, i)
            val typed = stem.substring(i + 2)
            // Example: "abc__k-1.json" gives "c/abc/k-1.json".
            return "c/$captureId/$typed.json"
        }
    }
}
