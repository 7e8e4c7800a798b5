package com.belreno.android.model

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * T0-anchored offsets for the capture schedules.
 *
 * Timeline within each 30-min balanced cycle:
 *   0     SpeedTest_cf
 *   0     Video_1
 *   2:10  SpeedTest_Akamai
 *   4:20  SpeedTest_cf
 *   5:15  Video_1
 *   8:35  SpeedTest_cf
 *   9:30  Video_1
 *  10:45  NetflixOCA
 *  12:50  SpeedTest_cf
 *  13:45  Video_1
 *  17:10  SpeedTest_cf
 *  18:05  Video_1
 *  19:15  SpeedTest_Akamai
 *  21:25  SpeedTest_cf
 *  22:20  Video_1
 *  23:35  NetflixOCA
 *  25:45  SpeedTest_cf
 *  26:40  Video_1
 *
 * Heavy mode adds 3 extra SpeedTest_cf at offsets 388, 900 and 1672 s.
 */
object CaptureSchedule {

    /**
     * Equals EXTENDED's duration; every cycle offset, including the 1672 s heavy extra, falls
     * inside it.
     */
    const val CYCLE_SECONDS = 1800L
    /**
     * 24 hours, i.e. 48 repetitions of the 1800 s cycle.
     */
    const val MAX_CONTINUOUS_SECONDS = 86_400L
    const val SCHED_VERSION = 5
    /**
     * 12 cycles of 1800 s come to 21,600 s, six hours.
     */
    const val HEAVY_MAX_CYCLES = 12

    /**
     * The next target is anchored to the previous target, not to now, so it doesn't drift.
     * If execution overran ([nowNanos] past the next slot), returns now to avoid a backlog.
     */
    fun nextDeadline(prevTargetNanos: Long, periodNanos: Long, nowNanos: Long): Long =
        maxOf(prevTargetNanos + periodNanos, nowNanos)

    // ---- Cadences -----------------------------------------------------------------------

    object Cadence {
        val PING: Duration = 1.seconds
        val UDP_DNS: Duration = 1.seconds
        val WIFI_SIGNAL: Duration = 2.seconds
        val TCP: Duration = 15.seconds
        val QUIC: Duration = 5.seconds
        val HTTP: Duration = 15.seconds
        val DNS: Duration = 30.seconds
    }

    // ---- Lightning —— 2 speed tests, 1 video test ----------------------------------------

    val LIGHTNING: List<ScheduledTask> = listOf(
        ScheduledTask(0, DiagnosticAction.HOSTED_VIDEO),
        ScheduledTask(0, DiagnosticAction.SPEEDTEST_CF),
        ScheduledTask(0, DiagnosticAction.SPEEDTEST_CF),
    )

    val LIGHTNING_SUBSTITUTE: DiagnosticAction = DiagnosticAction.SPEEDTEST_AKAMAI

    // ---- Standard —— 5 speed tests, 1 video test -----------------------------------------
    //
    //   0     Video_1 + Cloudflare SpeedTest
    //  90     Netflix OCA
    // 120     Cloudflare SpeedTest
    // 180     Akamai SpeedTest
    // 240     Cloudflare SpeedTest

    val STANDARD: List<ScheduledTask> = listOf(
        ScheduledTask(0, DiagnosticAction.HOSTED_VIDEO),
        ScheduledTask(0, DiagnosticAction.SPEEDTEST_CF),
        ScheduledTask(90, DiagnosticAction.NETFLIX_OCA),
        ScheduledTask(120, DiagnosticAction.SPEEDTEST_CF),
        ScheduledTask(180, DiagnosticAction.SPEEDTEST_AKAMAI),
        ScheduledTask(240, DiagnosticAction.SPEEDTEST_CF),
    )

    // ---- Balanced cycle: 30 min = 7 CF / 2 Akamai speed tests, 7 videos, 2 Netflix OCA ----

    val BALANCED_CYCLE: List<ScheduledTask> = listOf(
        ScheduledTask(0, DiagnosticAction.SPEEDTEST_CF),
        ScheduledTask(0, DiagnosticAction.HOSTED_VIDEO, videoFull = true),
        ScheduledTask(130, DiagnosticAction.SPEEDTEST_AKAMAI),
        ScheduledTask(260, DiagnosticAction.SPEEDTEST_CF),
        ScheduledTask(315, DiagnosticAction.HOSTED_VIDEO),
        ScheduledTask(515, DiagnosticAction.SPEEDTEST_CF),
        ScheduledTask(570, DiagnosticAction.HOSTED_VIDEO),
        ScheduledTask(645, DiagnosticAction.NETFLIX_OCA),
        ScheduledTask(770, DiagnosticAction.SPEEDTEST_CF),
        ScheduledTask(825, DiagnosticAction.HOSTED_VIDEO),
        ScheduledTask(1030, DiagnosticAction.SPEEDTEST_CF),
        ScheduledTask(1085, DiagnosticAction.HOSTED_VIDEO),
        ScheduledTask(1155, DiagnosticAction.SPEEDTEST_AKAMAI),
        ScheduledTask(1285, DiagnosticAction.SPEEDTEST_CF),
        ScheduledTask(1340, DiagnosticAction.HOSTED_VIDEO),
        ScheduledTask(1415, DiagnosticAction.NETFLIX_OCA),
        ScheduledTask(1545, DiagnosticAction.SPEEDTEST_CF),
        ScheduledTask(1600, DiagnosticAction.HOSTED_VIDEO),
    )

    val HEAVY_EXTRAS: List<Long> = listOf(388, 900, 1672)

    /**
     * Extras land between existing tasks (388 after 315, 900 after 825, 1672 after 1600); sortedBy
     * is stable, so the offset-0 CF test stays ahead of the video. Result: 21 tasks, 10 of them
     * CF.
     */
    val HEAVY_CYCLE: List<ScheduledTask> =
        (BALANCED_CYCLE + HEAVY_EXTRAS.map {
            ScheduledTask(it, DiagnosticAction.SPEEDTEST_CF, heavy = true)
        }).sortedBy { it.offsetSeconds }

    /**
     * STANDARD's five speed tests count NETFLIX_OCA as one; HEAVY_CYCLE is not returned by this
     * mapping.
     */
    fun forMode(mode: CaptureMode): List<ScheduledTask> = when (mode) {
        CaptureMode.LIGHTNING -> LIGHTNING
        CaptureMode.STANDARD -> STANDARD
        // One cycle gives EXTENDED's 11 speed tests (7 CF, 2 Akamai, 2 Netflix OCA) and 7 videos;
        // two per hour give CONTINUOUS its 22 and 14.
        CaptureMode.EXTENDED, CaptureMode.CONTINUOUS -> BALANCED_CYCLE
    }
}
