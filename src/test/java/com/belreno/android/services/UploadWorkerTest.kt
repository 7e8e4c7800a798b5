/*
 * Runs UploadWorker's upload pass under Robolectric against a loopback HttpServer that records
 * each request's path, Authorization header and body, and answers with whatever status and headers
 * `answer` picks for that request's 0-based index. Before each test the app's upload settings are
 * pointed at that server. Each test then writes a finished capture CSV with its meta JSON, or
 * queues outbox markers, and enqueues the worker. It polls with waitFor until a file appears or
 * disappears, then checks the recorded requests and the capture's stored upload state.
 */
package com.belreno.android.services

import android.content.Context
import com.belreno.android.data.CaptureHistoryStore
import com.belreno.android.model.MarkerKind
import com.belreno.android.model.MetaJson
import com.belreno.android.model.PrivacyMode
import com.belreno.android.model.UploadState
import com.belreno.android.model.describeUploadError
import com.belreno.android.probes.RowBuilders
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The upload pass: what goes up, what stays, and how a busy or failing server is handled. */
@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /** Answers for the n-th PUT (0-based): status and extra headers. */
    private var answer: (Int) -> Pair<Int, Map<String, String>> = { 200 to emptyMap() }
    /**
     * Each entry is path, Authorization value (empty when absent) and body; the server's handler
     * thread appends while the test thread reads, hence the copy-on-write list.
     */
    private val puts = CopyOnWriteArrayList<Triple<String, String, String>>()
    /**
     * Port 0 takes any free port, which pointAtServer reads back from server.address.
     */
    private val server =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().decodeToString()
                // The answer is chosen before this request is appended, so the index is the count
                // of earlier requests: the first request sees 0.
                val (code, headers) = answer(puts.size)
                puts += Triple(ex.requestURI.path, ex.requestHeaders.getFirst("Authorization").orEmpty(), body)
                headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                // A length of -1 sends the status and headers with no response body.
                ex.sendResponseHeaders(code, -1)
                ex.close()
            }
            start()
        }

    @Before
    fun pointAtServer() {
        // commit() writes synchronously, so the URL and token are stored before any test enqueues
        // the worker.
        app.getSharedPreferences("wm_settings", Context.MODE_PRIVATE).edit()
            .putString("WM_UPLOAD_URL", "http://127.0.0.1:${server.address.port}/")
            .putString("WM_UPLOAD_TOKEN", "tok")
            .commit()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun finishedCaptureGoesUpPrivacyAppliedAndCsvIsDeleted() {
        val csv = finishedCapture("wifi_capture_a.csv", "wm-aaa", privacy = PrivacyMode.HASH)
        UploadWorker.enqueue(app)
        // The CSV being deleted is the sign that the pass finished for this capture.
        waitFor { !csv.exists() }
        // The CSV goes up before its meta, both under /c/<capture id>/.
        assertEquals(listOf("/c/wm-aaa/wifi_capture_a.csv", "/c/wm-aaa/wifi_capture_a.csv.meta.json"), puts.map { it.first })
        assertTrue(puts.all { it.second == "Bearer tok" })
        // The location is hashed in the uploaded CSV, and the meta gains the CSV's stop reason.
        assertFalse(puts[0].third.contains("Cafe"))
        assertTrue(puts[0].third.contains("location=h:"))
        assertTrue(puts[1].third.contains("\"stop_reason\":\"duration\""))
        assertEquals(UploadState.UPLOADED, CaptureHistoryStore.uploadStatus(app, csv.name).first)
    }

    @Test
    fun rateLimitedPassWaitsForRetryAfterThenUploads() {
        // Only the first request is refused, with a one-second Retry-After; every later one
        // succeeds.
        answer = { n -> if (n == 0) 429 to mapOf("Retry-After" to "1") else 200 to emptyMap() }
        val csv = finishedCapture("wifi_capture_b.csv", "wm-bbb")
        val errors = UploadWorker.uploadErrorFile(app, csv.name)
        UploadWorker.enqueue(app)
        waitFor { errors.exists() }
        val busyAt = System.currentTimeMillis()
        assertEquals("server busy", describeUploadError(errors.readText()))
        waitFor { !csv.exists() }
        // The margin is under one second because busyAt is read only after polling notices the
        // error file, by which time part of the wait has passed.
        assertTrue(System.currentTimeMillis() - busyAt >= 800)
        assertFalse(errors.exists())
        // Three requests: the refused CSV, then the CSV and its meta again.
        assertEquals(3, puts.size)
    }

    @Test
    fun optedOutCaptureStaysAndAFailureIsRecordedForShare() {
        // Every request fails with 503.
        answer = { 503 to emptyMap() }
        val kept = finishedCapture("wifi_capture_c.csv", "wm-ccc", autoUpload = false)
        val failed = finishedCapture("wifi_capture_d.csv", "wm-ddd")
        val errors = UploadWorker.uploadErrorFile(app, failed.name)
        UploadWorker.enqueue(app)
        waitFor { errors.exists() }
        // Only the opted-in capture's CSV is tried, and its meta is not sent once the CSV fails.
        assertEquals(listOf("/c/wm-ddd/wifi_capture_d.csv"), puts.map { it.first })
        assertEquals("server error", describeUploadError(errors.readText()))
        assertTrue(kept.exists() && failed.exists())
        assertEquals(UploadState.OPTED_OUT, CaptureHistoryStore.uploadStatus(app, kept.name).first)
    }

    @Test
    fun drainDropsMarkersOlderThanTwoDaysAndDeliversTheRest() {
        val outbox = MarkerOutbox(File(app.filesDir, "outbox"))
        outbox.enqueue("wm-old", MarkerKind.RATING, "{}")
        // 49 hours (3_600_000 ms each) puts this marker just past two days old.
        File(app.filesDir, "outbox/wm-old__rating.json").setLastModified(System.currentTimeMillis() - 49L * 3_600_000)
        outbox.enqueue("wm-new", MarkerKind.END, "{\"e\":1}")
        UploadWorker.enqueue(app)
        waitFor { outbox.pending().isEmpty() }
        // Only the recent marker reaches the server, named after its kind.
        assertEquals(listOf("/c/wm-new/end.json"), puts.map { it.first })
    }

    /**
     * Writes a CSV with a start row naming "Cafe" and an end row with stop reason "duration", plus
     * a <name>.meta.json beside it whose size field is the CSV's length.
     */
    private fun finishedCapture(
        name: String,
        id: String,
        autoUpload: Boolean = true,
        privacy: PrivacyMode = PrivacyMode.INCLUDE,
    ): File {
        val csv = File(app.filesDir, name)
        // use closes the logger, so its rows are on disk before csv.length() is read for the meta.
        CsvFileLogger(csv).use {
            it.log(RowBuilders.sessionStart("t0", "t0", id, name, location = "Cafe", clientVersion = "0.1.25-28", platformRelease = "15", mode = "standard"))
            it.log(RowBuilders.sessionEnd("t1", "t1", 60.0, "duration"))
        }
        val meta =
            MetaJson.Input(
                captureId = id, file = name, dateIso = "t0", clientVersion = "0.1.25-28", uploaderId = "u",
                uploadTimestampIso = "t1", fileSizeBytes = csv.length(), compressedSizeBytes = 0, location = "Cafe",
                networkType = "wifi", privacy = privacy, cumulativeBytes = 0, metered = false, thermalStatus = "none",
                batterySaver = false, privateDnsMode = "off", autoUpload = autoUpload,
            )
        File(app.filesDir, "$name.meta.json").writeText(MetaJson.build(meta))
        return csv
    }

    /**
     * Polls every 20 ms for up to 15 s; a timeout fails with the paths requested so far.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; PUTs: ${puts.map { it.first }}" }
            Thread.sleep(20)
        }
    }
}
