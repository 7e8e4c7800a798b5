/*
 * Runs CaptureService end to end under Robolectric in Lightning and Extended modes, with stub
 * servers and uploads pointed at the stub host. It then reads the capture CSV to check the order
 * of calibration, hosted-video and non-zero download rows. start builds the service, hands it a
 * fake Wi-Fi network and waits for the single CSV. lines reads that file, or its uploaded copy.
 * waitFor polls in wall-clock time while advancing the main looper, so the service's posted work
 * keeps running. Lightning must end by itself; Extended is stopped by intent.
 */
package com.belreno.android.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.belreno.android.model.CaptureConfig
import com.belreno.android.model.CaptureMode
import com.belreno.stubs.servers.StubServers
import com.belreno.stubs.start.ShadowNetworkLookup
import java.io.File
import java.time.Duration
import org.junit.After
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

/** Each mode's timeline as CaptureService builds and runs its scheduler, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNetworkLookup::class])
class CaptureSchedulerModesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private var service: ServiceController<CaptureService>? = null

    @Before
    fun setUp() {
        // Set before the stubs start and before any service is built, so every later lookup sees
        // it.
        System.setProperty("belreno.fixedIpHost", "127.0.0.1")
        StubServers.start()
        // commit writes synchronously, so the upload URL and token are stored before the service
        // is created and reads them.
        app.getSharedPreferences("wm_settings", Context.MODE_PRIVATE).edit()
            .putString("WM_UPLOAD_URL", "https://${StubServers.UPLOAD_HOST}")
            .putString("WM_UPLOAD_TOKEN", StubServers.DEFAULT_UPLOAD_TOKEN)
            .commit()
    }

    @After
    fun tearDown() {
        // Null when a test failed before building the service, so only a started service is
        // destroyed.
        service?.destroy()
    }

    @Test
    fun lightningRunsPreflightVideoAndSpeedTestsThenEnds() {
        val csv = start(CaptureMode.LIGHTNING)
        // Lightning ends by itself; the wait succeeds only once the last line is session_end,
        // within 200 s. Before the file exists, lines returns null and polling continues.
        val lines = waitFor(200) { lines(csv)?.takeIf { it.last().contains(",session_end,") } }
        // Column 1 is the row type, column 7 the throughput in Mbps.
        val rows = lines.drop(1).map { it.split(',') }
        val calibration = rows.indexOfFirst { it[1] == "calibration" }
        val video = rows.indexOfFirst { it[1] == "hosted_video" }
        val speed = rows.indexOfFirst { it[1] == "throughput_down" && (it[7].toDoubleOrNull() ?: 0.0) > 0 }
        // Indices count from the row after the header. Calibration must be past row 0 and before
        // the video row, and the video row before the first positive download. A missing row gives
        // -1 and fails the check, and the whole CSV is printed as the message.
        assertTrue(lines.joinToString("\n"), calibration in 1 until video && video < speed)
        // The first data row is session_start, whose notes carry capture_id= followed by a
        // space-ended id.
        val id = lines[1].substringAfter("capture_id=").substringBefore(' ')
        // The stub stores the first heartbeat under c/<capture id>/ in its upload directory.
        val heartbeat = waitFor(30) { File(StubServers.uploadDir(), "c/$id/heartbeat-0.json").takeIf { it.exists() }?.readText() }
        assertTrue(heartbeat, heartbeat.contains("\"success\":true"))
    }

    @Test
    fun extendedTaskListStartsWithTheSpeedTestThenTheFullVideo() {
        val csv = start(CaptureMode.EXTENDED)
        // Extended does not end within the test, so the wait stops at the first hosted_video row.
        val rows = waitFor(120) { lines(csv)?.drop(1)?.map { it.split(',') }?.takeIf { r -> r.any { it[1] == "hosted_video" } } }
        // Start id 2 follows the start command's id 1.
        service!!.withIntent(CaptureService.stopIntent(app)).startCommand(0, 2)
        val calibration = rows.indexOfFirst { it[1] == "calibration" }
        val speed = rows.indexOfFirst { it[1] == "throughput_down" && (it[7].toDoubleOrNull() ?: 0.0) > 0 }
        // Extended runs the speed test before the hosted video, the reverse of Lightning.
        assertTrue(rows.joinToString("\n"), calibration in 1 until speed && speed < rows.indexOfFirst { it[1] == "hosted_video" })
        assertTrue(waitFor(30) { lines(csv)?.lastOrNull { it.contains(",session_end,") } }.contains("reason=user_stop"))
    }

    private fun start(mode: CaptureMode): File {
        val config = CaptureConfig(mode = mode, location = "Cafe", network = "Guest")
        // create, then startCommand with id 1, delivers the start intent built from config.
        service = Robolectric.buildService(CaptureService::class.java, CaptureService.startIntent(app, config)).create().startCommand(0, 1)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(100)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // The service's network request is registered by now, so each registered callback receives
        // the fake Wi-Fi network.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // singleOrNull keeps polling while there are zero CSVs or more than one.
        return waitFor(30) { app.filesDir.listFiles { f -> f.name.endsWith(".csv") }?.singleOrNull() }
    }

    // The capture's CSV, or its uploaded copy once the upload has removed it.
    private fun lines(csv: File): List<String>? =
        (csv.takeIf { it.exists() } ?: StubServers.uploadDir().walk().firstOrNull { it.name == csv.name })?.readLines()

    // Polls in real time while the main looper's clock follows, as on a device.
    private fun <T : Any> waitFor(seconds: Long, get: () -> T?): T {
        // The deadline is wall-clock time; check throws IllegalStateException "timed out" once it
        // passes.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            // Real sleep lets background threads progress; the looper then advances 50 ms so
            // main-thread callbacks due by then run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}
