package com.belreno.android.services

import android.content.Context
import android.util.Log
import com.belreno.android.WifiMonitorApp
import com.belreno.android.model.CaptureId
import com.belreno.android.model.MetaFlags
import com.belreno.android.model.MetaJson
import com.belreno.android.model.NOT_UPLOADED_PREFIX
import com.belreno.android.model.PrivacyMode
import com.belreno.android.model.PrivacyTransform
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Background upload of finished captures, run on the app's [WifiMonitorApp.deliveryScope]:
 * each finished CSV (privacy transform applied) and its meta.json (mode and stop reason stamped
 * from the CSV) go up under `c/<captureId>/`, then the marker outbox is drained.
 *
 * A capture whose user opted out of auto-upload stays on the device. An uploaded capture's CSV
 * is deleted, which is what marks it uploaded in the history; a failed one keeps its CSV and
 * records why in its [uploadErrorFile], in the words ShareGate reads. A 429 ends the pass and
 * the next one starts after the server's Retry-After; after a dropped connection or a server
 * error the next pass starts a minute later, as ShareGate tells the user it will.
 */
object UploadWorker {
    private const val TAG = "UploadWorker"

    // Wait after a 429 that named no Retry-After, and after a transient failure.
    private const val DEFAULT_RETRY_AFTER_S = 60

    // One pass at a time, so two enqueues never send the same capture twice.
    private val running = Mutex()

    /** Starts an upload pass in the background; it waits for a pass already running. */
    fun enqueue(context: Context) {
        val app = context.applicationContext
        (app as WifiMonitorApp).deliveryScope.launch {
            val retryAfterS =
                running.withLock {
                    runCatching { uploadAll(app) }.onFailure { Log.w(TAG, "upload pass failed", it) }.getOrNull()
                }
            if (retryAfterS != null) {
                delay(retryAfterS * 1000L)
                enqueue(app)
            }
        }
    }

    /** The file holding why [filename]'s upload has not landed yet. */
    fun uploadErrorFile(
        context: Context,
        filename: String,
    ): File = File(context.filesDir, "$filename.upload_error")

    /** One pass; returns the seconds to wait before the next pass, or null when none is due. */
    private suspend fun uploadAll(context: Context): Int? {
        var retryAfterS: Int? = null
        val client = R2Client(UploadConfig.from(context))
        val csvs =
            context.filesDir.listFiles { f -> f.name.startsWith("wifi_capture_") && f.name.endsWith(".csv") }
                .orEmpty()
                .sortedBy { it.name }
        for (csv in csvs) {
            val csvText = runCatching { csv.readText() }.getOrNull() ?: continue
            val metaText = runCatching { File(context.filesDir, "${csv.name}.meta.json").readText() }.getOrNull() ?: continue
            // A capture still running has no session_end row yet; a later pass takes it.
            if (!csvText.contains(",session_end,") || MetaFlags.autoUploadOptedOut(metaText)) continue
            val errorFile = uploadErrorFile(context, csv.name)
            val captureId = CaptureId.fromCsv(csvText)
            val note =
                when {
                    !client.hasToken -> NOT_UPLOADED_PREFIX + "no upload token"
                    captureId == null -> NOT_UPLOADED_PREFIX + "no capture id"
                    else -> {
                        val failed = upload(client, captureId, csv.name, csvText, metaText)
                        when {
                            failed == null -> {
                                csv.delete()
                                errorFile.delete()
                                continue
                            }
                            // The server is busy: stop here and leave the rest for the retry.
                            failed.rateLimited -> {
                                errorFile.writeText("rate_limited")
                                return failed.retryAfterS ?: DEFAULT_RETRY_AFTER_S
                            }
                            failed.code == -1 -> "network_error"
                            else -> "http_${failed.code}"
                        }
                    }
                }
            errorFile.writeText(note)
            if (note == "network_error" || note.startsWith("http_5")) retryAfterS = DEFAULT_RETRY_AFTER_S
        }
        if (client.hasToken) MarkerUploader(MarkerOutbox(File(context.filesDir, "outbox")), client).drain(System.currentTimeMillis())
        return retryAfterS
    }

    /** PUTs the CSV and then its meta.json; returns the first failed PUT, or null when both landed. */
    private fun upload(
        client: R2Client,
        captureId: String,
        name: String,
        csvText: String,
        metaText: String,
    ): R2Client.PutResult? {
        val meta = runCatching { JSONObject(metaText) }.getOrNull()
        val privacy =
            meta?.optString("upload_privacy")?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { PrivacyMode.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull() }
                ?: PrivacyMode.INCLUDE
        // The measured uplink sizes the read timeout of these larger bodies.
        val uplinkMbps = meta?.optDouble("throughput_up_mbps")?.takeIf { !it.isNaN() }
        val csvBody = PrivacyTransform.anonymizeCsv(csvText, privacy).toByteArray()
        val metaBody = MetaJson.withScheduleKeys(metaText, csvText).toByteArray()
        return client.putResult("c/$captureId/$name", csvBody, "text/csv", uplinkMbps).takeUnless { it.delivered }
            ?: client.putResult("c/$captureId/$name.meta.json", metaBody, "application/json", uplinkMbps).takeUnless { it.delivered }
    }
}
