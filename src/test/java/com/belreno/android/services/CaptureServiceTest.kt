/*
 * Exercises CaptureService and its upload pieces through the app's own entry points: start, stop
 * and note intents, marker delivery, the upload worker and the update checker. Everything runs
 * against stub servers on loopback. startCaptureAndAwaitMeasurements starts a Lightning capture,
 * supplies a fake Wi-Fi network and returns the CSV once a measurement row exists. Tests then send
 * more intents and poll files, preferences or the stub upload directory. System properties read by
 * the stubs change their answers and are cleared after each test.
 */
package com.belreno.android.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.belreno.android.data.CaptureHistoryStore
import com.belreno.android.data.SettingsStore
import com.belreno.android.model.CaptureConfig
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.MarkerKind
import com.belreno.android.model.RatingMarker
import com.belreno.android.model.RatingState
import com.belreno.android.model.UploadState
import com.belreno.stubs.servers.StubServers
import com.belreno.stubs.start.ShadowNetworkLookup
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The service's jobs as the app starts them, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNetworkLookup::class])
class CaptureServiceTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private var service: ServiceController<CaptureService>? = null

    @Before
    fun setUp() {
        System.setProperty("belreno.fixedIpHost", "127.0.0.1")
        StubServers.start()
    }

    @After
    fun tearDown() {
        service?.destroy()
        // Clears every stub switch a test may set, so the next test starts from the stubs'
        // defaults.
        listOf(StubServers.SPEEDTEST_AB, StubServers.UPLOAD_RETRY_AFTER, StubServers.RELEASE_NAME, StubServers.RELEASE_BUILD)
            .forEach(System::clearProperty)
    }

    @Test
    fun captureStartedByIntentLogsRowsEgressAndMeta() {
        // Set before the capture starts, so the egress answer during this capture carries the
        // switch.
        System.setProperty(StubServers.SPEEDTEST_AB, "true")
        val csv = startCaptureAndAwaitMeasurements()
        val start = csv.readLines()[1]
        assertTrue(start, start.contains(",session_start,") && start.contains("capture_id=wm-"))
        // The meta sidecar sits beside the CSV and names it.
        assertTrue(meta(csv).readText().contains("\"file\":\"${csv.name}\""))
        // The egress answer is logged and its switches kept for the next capture.
        waitFor { csv.readLines().firstOrNull { it.contains("egress_ip=127.0.0.1") } }
        // The first element of the cached pair is the last received A/B switch, kept for the next
        // capture.
        assertEquals(true, SpeedTestPrefs.cachedAb(app).first)
    }

    @Test
    fun stopIntentEndsTheCaptureAsUserStop() {
        val csv = startCaptureAndAwaitMeasurements()
        // Calls onStartCommand on the live service instance, with start id 2 after the initial 1.
        service!!.get().onStartCommand(CaptureService.stopIntent(app), 0, 2)
        // The wrap-up stops the service last, after the end row and the final meta.
        waitFor { shadowOf(service!!.get()).isStoppedBySelf.takeIf { it } }
        // The end row must be the CSV's last line.
        assertTrue(csv.readLines().last().let { it.contains(",session_end,") && it.contains("reason=user_stop") })
        assertTrue(meta(csv).readText().contains("\"stop_reason\":\"user_stop\""))
    }

    @Test
    fun noteIntentWritesANoteRow() {
        val csv = startCaptureAndAwaitMeasurements()
        // The note is sent with surrounding spaces; the row must end with the trimmed text.
        service!!.get().onStartCommand(CaptureService.logNoteIntent(app, "  gate B12 "), 0, 2)
        assertTrue(csv.readLines().any { it.contains(",note,") && it.endsWith("gate B12") })
    }

    @Test
    fun finishedCaptureReachesTheUploadServerAndShowsUploaded() {
        // Must run before the capture starts, so uploads go to the stub host.
        pointUploadsAtStandIn()
        val csv = startCaptureAndAwaitMeasurements()
        val id = csv.readLines()[1].substringAfter("capture_id=").substringBefore(' ')
        service!!.get().onStartCommand(CaptureService.stopIntent(app), 0, 2)
        // Polls until the local CSV is gone, which follows its upload.
        waitFor { (!csv.exists()).takeIf { it } }
        // The stub keeps each capture's files under c/<capture id>/.
        val stored = File(StubServers.uploadDir(), "c/$id")
        assertTrue(File(stored, csv.name).readText().contains("reason=user_stop"))
        assertTrue(File(stored, "${csv.name}.meta.json").readText().contains("\"capture_id\":\"$id\""))
        // The history must hold exactly one entry, marked uploaded.
        assertEquals(UploadState.UPLOADED, CaptureHistoryStore.entries(app).single().uploadState)
    }

    @Test
    fun ratingMarkerIsPutAndOneRefusedIsDrainedLater() {
        pointUploadsAtStandIn()
        val outbox = MarkerOutbox(File(app.filesDir, "outbox"))
        // A nanoTime suffix in base 36 makes the ids unique per run, so files left in the stub
        // directory by earlier runs cannot satisfy the checks.
        val ids = List(2) { "wm-r$it" + System.nanoTime().toString(36) }
        fun deliver(id: String) =
            runBlocking {
                // Each delivery builds a fresh uploader and client from the current settings,
                // which point at the stub.
                MarkerUploader(outbox, R2Client(UploadConfig.from(app)))
                    .deliver(this, id, MarkerKind.RATING, null, RatingMarker.body(id, RatingState.SUBMITTED, 4))
            }
        deliver(ids[0])
        // An accepted put leaves nothing queued.
        assertTrue(outbox.pending().isEmpty())
        // With this switch set, the stub refuses the next put, so the marker stays in the outbox.
        System.setProperty(StubServers.UPLOAD_RETRY_AFTER, "1")
        deliver(ids[1])
        assertEquals(1, outbox.pending().size)
        System.clearProperty(StubServers.UPLOAD_RETRY_AFTER)
        // The switch is cleared first, so the worker's retry is accepted and drains the outbox.
        UploadWorker.enqueue(app)
        waitFor { outbox.pending().isEmpty().takeIf { it } }
        // Both markers, the direct one and the drained one, end up stored as submitted ratings.
        ids.forEach { assertTrue(File(StubServers.uploadDir(), "c/$it/rating.json").readText().contains("\"submitted\"")) }
    }

    @Test
    fun newerReleaseIsFetchedAndOffered() {
        System.setProperty(StubServers.RELEASE_NAME, "0.1.26")
        System.setProperty(StubServers.RELEASE_BUILD, "29")
        // runBlocking returns only after every coroutine launched in its scope finishes, so a
        // check started there is complete before the assertion.
        runBlocking { UpdateChecker.start(SettingsStore(app), this) }
        assertEquals(29, UpdateChecker.offer.value?.latestBuild)
    }

    private fun startCaptureAndAwaitMeasurements(): File {
        val config = CaptureConfig(mode = CaptureMode.LIGHTNING, location = "Cafe", network = "Guest")
        service = Robolectric.buildService(CaptureService::class.java, CaptureService.startIntent(app, config)).create().startCommand(0, 1)
        // The device's part: a Wi-Fi network delivered to the service's network request.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(100)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // Keeps polling until exactly one CSV exists.
        val csv = waitFor { app.filesDir.listFiles { f -> f.name.endsWith(".csv") }?.singleOrNull() }
        // Waits for a row past the header that is not session_start, meaning measuring has begun.
        waitFor { csv.readLines().drop(1).firstOrNull { !it.contains(",session_start,") } }
        return csv
    }

    private fun pointUploadsAtStandIn() {
        app.getSharedPreferences("wm_settings", Context.MODE_PRIVATE).edit()
            .putString("WM_UPLOAD_URL", "https://${StubServers.UPLOAD_HOST}")
            .putString("WM_UPLOAD_TOKEN", StubServers.DEFAULT_UPLOAD_TOKEN)
            .commit()
    }

    /**
     * The meta sidecar's path: the CSV name plus .meta.json, in the same directory.
     */
    private fun meta(csv: File) = File(csv.parentFile, "${csv.name}.meta.json")

    // Polls in real time while the main looper's clock follows, as on a device.
    private fun <T : Any> waitFor(get: () -> T?): T {
        // Gives up after 60 s of wall-clock time, throwing "timed out".
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            // Advances the main looper 50 ms after each real 50 ms sleep, so posted main-thread
            // work runs in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}
