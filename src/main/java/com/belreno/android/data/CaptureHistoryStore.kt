package com.belreno.android.data

import android.content.Context
import android.util.Log
import com.belreno.android.model.CaptureSummary
import com.belreno.android.model.MetaFlags
import com.belreno.android.model.UploadState
import com.belreno.android.model.deriveUploadState
import com.belreno.android.services.UploadWorker
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * [CaptureHistoryStore] — the `capture_history.json` index of capture summaries plus
 * the per-capture upload-state classification.
 *
 * The index is one JSON array file in internal storage — atomic whole-file
 * rewrite via temp-file rename. Upload state is classified at read time from
 * CSV existence and the `.meta.json` `"auto_upload": false` opt-out (MetaFlags).
 */
object CaptureHistoryStore {

    private const val TAG = "CaptureHistoryStore"
    private const val FILE = "capture_history.json"
    private const val CAP = 1000
    private val lock = Any()  // guards read-modify-write of the index file

    /** A summary plus its classified upload state. [uploadError] is the raw
     *  upload-error file content (nullable) so the detail sheet can show
     *  why a capture is pending. */
    data class Entry(val summary: CaptureSummary, val uploadState: UploadState,
                     val uploadError: String? = null)

    /** All summaries newest-first, each with its classified upload state. */
    fun entries(context: Context): List<Entry> = synchronized(lock) {
        // sortedByDescending is stable, so captures with equal start times keep their file order.
        read(context)
            .sortedByDescending { it.startedAtEpochMs }
            .map { entryOf(context, it) }
    }

    /** Current raw summaries newest-first. */
    fun all(context: Context): List<CaptureSummary> = synchronized(lock) {
        read(context).sortedByDescending { it.startedAtEpochMs }
    }

    /** Insert or replace (by captureId); newest-first, capped at [CAP]. */
    fun upsert(context: Context, summary: CaptureSummary) = synchronized(lock) {
        // Removing the old row first makes a re-upsert replace it instead of duplicating it, even
        // when its startedAtEpochMs changed.
        val rows = read(context).filterNot { it.captureId == summary.captureId } + summary
        // Sorting before take keeps the newest CAP rows: 1000 stored rows plus a new one gives
        // 1001, and the oldest is dropped from the index only, leaving its CSV on disk.
        write(context, rows.sortedByDescending { it.startedAtEpochMs }.take(CAP))
    }

    /** Remove a capture from the index AND delete its CSV + sidecars. */
    fun delete(context: Context, summary: CaptureSummary) = synchronized(lock) {
        // The index row goes first, and each file delete stands alone, so one failing delete never
        // skips the others.
        write(context, read(context).filterNot { it.captureId == summary.captureId })
        runCatching { File(context.filesDir, summary.filename).delete() }
        runCatching { File(context.filesDir, "${summary.filename}.meta.json").delete() }
        runCatching { UploadWorker.uploadErrorFile(context, summary.filename).delete() }
    }

    private fun entryOf(context: Context, s: CaptureSummary): Entry {
        // This does file I/O for every entry while the caller holds the lock.
        val (state, error) = uploadStatus(context, s.filename)
        return Entry(s, state, error)
    }

    /** Upload state plus, for PENDING captures only, the content of the
     *  upload-error file; null otherwise or when it is missing/unreadable. */
    fun uploadStatus(context: Context, filename: String): Pair<UploadState, String?> {
        val state = uploadStateOf(context, filename)
        // The error file is read only for PENDING, so a leftover error file never shows on other
        // states.
        val error = if (state == UploadState.PENDING)
            UploadWorker.uploadErrorFile(context, filename)
                .takeIf { it.exists() }?.let { runCatching { it.readText() }.getOrNull() }
        else null
        return state to error
    }

    /** Classify one capture's upload state from its meta sidecar + file presence.
     *  [filename] is the bare CSV name. */
    private fun uploadStateOf(context: Context, filename: String): UploadState {
        val csvExists = File(context.filesDir, filename).exists()
        // A missing CSV is classified the same whatever its meta says, and the meta is not read.
        if (!csvExists) return deriveUploadState(false, false)
        val meta = File(context.filesDir, "$filename.meta.json").takeIf { it.exists() }
        var autoUploadOptedOut = false
        if (meta != null) {
            // An unreadable meta is treated as not opted out.
            val text = runCatching { meta.readText() }.getOrDefault("")
            autoUploadOptedOut = MetaFlags.autoUploadOptedOut(text)
        }
        return deriveUploadState(true, autoUploadOptedOut)
    }

    private fun read(context: Context): List<CaptureSummary> {
        val file = File(context.filesDir, FILE)
        if (!file.exists()) return emptyList()
        val text = runCatching { file.readText() }.getOrNull() ?: return emptyList()
        return runCatching {
            // getJSONObject throws if any element is not an object, which empties the whole list,
            // while fromJson returning null drops just that one row. The next upsert then rewrites
            // the index from whatever this returns.
            val array = JSONArray(text)
            (0 until array.length()).mapNotNull { fromJson(array.getJSONObject(it)) }
        }.onFailure {
            // An unparseable index starts empty so the history keeps working;
            // the failure is logged rather than swallowed.
            Log.w(TAG, "history index unreadable — starting empty", it)
        }.getOrDefault(emptyList())
    }

    // Atomic temp-write + rename so a torn write never replaces the index.
    private fun write(context: Context, rows: List<CaptureSummary>) {
        val array = JSONArray()
        rows.forEach { array.put(toJson(it)) }
        val target = File(context.filesDir, FILE)
        // One fixed temp name is shared by every write, so concurrent writers are kept apart by
        // the lock in the callers.
        val tmp = File(context.filesDir, "$FILE.tmp")
        runCatching {
            tmp.writeText(array.toString())
            // A failed write or move is logged and not thrown, so callers cannot tell the index
            // was left unchanged.
            Files.move(tmp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { Log.w(TAG, "history index write failed", it) }
    }

    private fun toJson(s: CaptureSummary): JSONObject = JSONObject().apply {
        put("captureId", s.captureId)
        put("filename", s.filename)
        put("startedAtEpochMs", s.startedAtEpochMs)
        put("durationSeconds", s.durationSeconds)
        put("mode", s.mode)
        put("location", s.location)
        put("network", s.network)
        put("pingCount", s.pingCount)
        put("lossCount", s.lossCount)
        // Nullable fields are omitted rather than written as JSON null.
        // Non-finite values are omitted too, since JSONObject.put rejects NaN/Infinity.
        s.medianLatencyMs?.takeIf { it.isFinite() }?.let { put("medianLatencyMs", it) }
        s.lastDownloadMbps?.takeIf { it.isFinite() }?.let { put("lastDownloadMbps", it) }
        s.lastUploadMbps?.takeIf { it.isFinite() }?.let { put("lastUploadMbps", it) }
        put("isGeo", s.isGeo)
        put("isTruncated", s.isTruncated)
        s.qualityRating?.let { put("qualityRating", it) }
        s.icmpFilteredLossPct?.takeIf { it.isFinite() }?.let { put("icmpFilteredLossPct", it) }
    }

    // Required fields use direct getters — an object missing one of them yields null.
    // optString/optInt/optBoolean are used only for optional fields.
    private fun fromJson(o: JSONObject): CaptureSummary? = runCatching {
        // toJson never writes JSON null, so has() normally means a number is present. A stored
        // null still makes getDouble throw, and the whole row is dropped.
        CaptureSummary(
            captureId = o.getString("captureId"),
            filename = o.getString("filename"),
            startedAtEpochMs = o.getLong("startedAtEpochMs"),
            durationSeconds = o.getLong("durationSeconds"),
            mode = o.optString("mode", ""),
            location = o.optString("location", ""),
            network = o.optString("network", ""),
            pingCount = o.optInt("pingCount", 0),
            lossCount = o.optInt("lossCount", 0),
            medianLatencyMs = if (o.has("medianLatencyMs")) o.getDouble("medianLatencyMs") else null,
            lastDownloadMbps = if (o.has("lastDownloadMbps")) o.getDouble("lastDownloadMbps") else null,
            lastUploadMbps = if (o.has("lastUploadMbps")) o.getDouble("lastUploadMbps") else null,
            isGeo = o.optBoolean("isGeo", false),
            isTruncated = o.optBoolean("isTruncated", false),
            qualityRating = if (o.has("qualityRating")) o.getString("qualityRating") else null,
            icmpFilteredLossPct = if (o.has("icmpFilteredLossPct")) o.getDouble("icmpFilteredLossPct") else null,
        )
    }.getOrNull()
}
