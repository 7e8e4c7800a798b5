/*
 * Drives CaptureScheduler directly under runTest's virtual time, with a ProbeContext whose every
 * network and HTTP call fails at once, so only the timeline rules shape the rows. scheduler
 * collects logged rows and markers into lists. Its arm plan delays armDelayS seconds before
 * returning TCP_ONLY, which lets each test push speed tests past a mode's cutoffs. The context
 * clock reads the test scheduler's virtual time, so timestamps and deadlines move only as delays
 * are skipped. Tests check the returned end reason, plannedEndReason and row notes.
 */
package com.belreno.android.services

import com.belreno.android.detection.LiveState
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.CsvRow
import com.belreno.android.probes.BoundNetwork
import com.belreno.android.probes.DownloadByteLaw
import com.belreno.android.probes.HttpDownloadResult
import com.belreno.android.probes.HttpEngine
import com.belreno.android.probes.HttpHeadResult
import com.belreno.android.probes.HttpUploadResult
import com.belreno.android.probes.IcmpTransport
import com.belreno.android.probes.MonotonicClock
import com.belreno.android.probes.PermissionState
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.SpeedArm
import com.belreno.android.probes.SpeedArmPlan
import com.belreno.android.probes.UploadByteLaw
import java.io.IOException
import java.time.Instant
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The timeline rules the capture rests on, on an offline network (every connection fails at once)
 * and in virtual time; a slow speed-arm plan stands for speed tests that overrun their slots.
 */
@RunWith(RobolectricTestRunner::class)
class CaptureSchedulerRulesTest {
    /**
     * JUnit builds a new instance per test, so these lists hold one test's output only.
     */
    private val rows = mutableListOf<CsvRow>()
    /**
     * Markers are recorded as "KIND-suffix", for example "HEARTBEAT-0"; the third argument is
     * ignored.
     */
    private val markers = mutableListOf<String>()

    /**
     * Under runTest the arm-plan delay costs virtual time only: armDelayS = 200 moves the clock
     * 200 s without waiting.
     */
    private fun TestScope.scheduler(mode: CaptureMode, armDelayS: Long, heavy: Boolean = false, gateway: String? = null) =
        CaptureScheduler(
            mode = mode, captureId = "c1", appVersion = "t", platform = "android", gateway = gateway,
            wifiSource = null, ocaDiscovery = null, log = { rows += it }, state = LiveState(),
            markers = CaptureScheduler.MarkerSink { kind, suffix, _ -> markers += "${kind.name}-$suffix" },
            armPlan = { delay(armDelayS * 1000); SpeedArmPlan.TCP_ONLY }, heavy = heavy,
        )

    private fun TestScope.offline() = ProbeContext(
        net = object : BoundNetwork {
            // Every connection and resolve attempt fails immediately, which is what "offline"
            // means here.
            override fun openTcp(host: String, port: Int, timeoutMillis: Int) = throw IOException("offline")
            override fun openDatagram() = throw IOException("offline")
            // Opening ICMP succeeds, but each echo throws, so pings reach the point of recording a
            // loss.
            override fun openIcmp() = object : IcmpTransport {
                override fun echo(host: String, seq: Int, timeoutMillis: Int): Double = throw IOException("offline")
                override fun close() = Unit
            }
            override fun resolve(host: String): List<String> = throw java.net.UnknownHostException(host)
            override fun connectTcp(host: String, port: Int, timeoutMillis: Int) = throw IOException("offline")
        },
        http = object : HttpEngine {
            override suspend fun download(
                url: String, maxBytes: Long, timeoutMillis: Int, isolated: Boolean, minTimeS: Double, maxTimeS: Double?,
                requestHeaders: Map<String, String>, arm: SpeedArm?, onSample: (Double, Long) -> Unit, law: DownloadByteLaw?,
            ): HttpDownloadResult = throw IOException("offline")
            override suspend fun head(url: String, method: String, timeoutMillis: Int, isolated: Boolean): HttpHeadResult =
                throw IOException("offline")
            override suspend fun upload(
                url: String, bytes: Long, timeoutMillis: Int, isolated: Boolean, minTimeS: Double, maxBytes: Long?,
                maxTimeS: Double?, requestHeaders: Map<String, String>, arm: SpeedArm?, onSample: (Double, Long) -> Unit,
                law: UploadByteLaw?,
            ): HttpUploadResult = throw IOException("offline")
        },
        metered = { false },
        grants = object : PermissionState { override fun fineLocationGranted() = false },
        clock = object : MonotonicClock {
            // Virtual milliseconds are scaled to nanoseconds: 1 000 ms becomes 1 000 000 000 ns.
            override fun monotonicNanos() = testScheduler.currentTime * 1_000_000
            // Wall time is a fixed epoch base plus virtual milliseconds. Six virtual hours later
            // it formats as TIMESTAMP_AT_6H.
            override fun nowUtc(): Instant = Instant.ofEpochMilli(1_700_000_000_000 + testScheduler.currentTime)
        },
    )

    /**
     * Notes of every row of one measurement type, in logged order.
     */
    private fun notes(type: String) = rows.filter { it.measurementType == type }.map { it.notes }

    @Test
    fun lightningAgendaCapSkipsTheLateSubstituteAndItsReasonWins() = runTest {
        // The two speed tests end past 100 s (at 101 s: three arm-plan waits and a 5 s gap), so the
        // Akamai substitute would start past the cutoff; I/O hops off the test thread only add time.
        val s = scheduler(CaptureMode.LIGHTNING, armDelayS = 32)
        // Lightning ends with its agenda cap, reported as "duration_cap".
        assertEquals("duration_cap", s.run(offline()))
        // An offline preflight is reported as a session_event whose notes start with
        // preflight_unreachable.
        assertTrue(notes("session_event").any { it.startsWith("preflight_unreachable") })
        assertTrue(notes("throughput_down").contains("skipped=late method=akamai xcheck=akamai"))
    }

    @Test
    fun watchdogEndIsPlannedAndClosesUnstartedSlotsAsLate() = runTest {
        val s = scheduler(CaptureMode.LIGHTNING, armDelayS = 200)
        // A 200 s arm-plan wait outlasts the run, so the watchdog ends it, and that end counts as
        // planned.
        assertEquals("watchdog", s.run(offline()))
        assertEquals("watchdog", s.plannedEndReason)
        // Both speed slots are logged as late, worker then Akamai, and no other throughput_down
        // rows appear.
        assertEquals(listOf("skipped=late method=worker", "skipped=late method=akamai xcheck=akamai"), notes("throughput_down"))
    }

    @Test
    fun standardLateSkipsOcaThenEndsOnDuration() = runTest {
        // The first speed test ends past 93 s, so OCA (22 s) can't end before the 120 s test.
        val s = scheduler(CaptureMode.STANDARD, armDelayS = 60)
        assertEquals("duration", s.run(offline()))
        assertEquals("duration", s.plannedEndReason)
        // Exactly one cdn_throughput row is written, and it is a late skip.
        assertTrue(notes("cdn_throughput").single().startsWith("skipped=late"))
    }

    @Test
    fun continuousHeavyRunsCapAtTheTwelfthCycle() = runTest(timeout = 120.seconds) {
        val s = scheduler(CaptureMode.CONTINUOUS, armDelayS = 0, heavy = true)
        // The 6.5 virtual-hour timeout cancels the run and discards its result; the rows gathered
        // up to then are checked.
        withTimeoutOrNull(6.5.hours) { s.run(offline()) }
        val cap = rows.indexOfFirst { it.notes == "probe=heavy reason=cap" }
        // The cap row is stamped exactly 6 h of virtual time after the start.
        assertEquals(TIMESTAMP_AT_6H, rows[cap].timestampUtc)
        assertTrue(s.heavyCapped)
        // Heavy-slot rows appear before the cap row and none after it.
        assertTrue(rows.take(cap).any { it.notes.endsWith(" slot=heavy") })
        assertTrue(rows.drop(cap).none { it.notes.endsWith(" slot=heavy") })
        // Heartbeat 0 follows the first speed test; continuous captures then beat every 900 s.
        assertEquals((0..25).map { "HEARTBEAT-$it" }, markers)
    }

    @Test
    fun gatewayPingStopsAfterAFullWindowWithoutReplies() = runTest(timeout = 60.seconds) {
        // The ping cadence runs in real time: 20 one-second pings.
        scheduler(CaptureMode.STANDARD, armDelayS = 0, gateway = "gw.test").runGatewayPing(offline(), "gw.test")
        // Each of the 20 pings is logged as a lost ping row.
        assertEquals(20, rows.count { it.measurementType == "ping" && it.lossBool == "1" })
        // Disabling the gateway ping is the last row written.
        assertEquals("gateway_disabled=true reason=100%_loss_after_20_packets", rows.last().notes)
    }

    private companion object {
        /**
         * The clock's epoch base plus 6 hours, in the row timestamp format.
         */
        const val TIMESTAMP_AT_6H = "2023-11-15T04:13:20.000000Z"
    }
}
