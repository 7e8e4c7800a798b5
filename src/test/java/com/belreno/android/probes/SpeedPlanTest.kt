package com.belreno.android.probes

import com.belreno.android.model.CaptureMode
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adaptive sizing of the throughput streams, the speed-arm plan and the OCA arm rotation. */
// In the sandbox: kotlin.random on a plain JVM with android-all on the classpath leaves
// android.os.Build unloadable for the Robolectric tests that follow in the same JVM.
@RunWith(RobolectricTestRunner::class)
class SpeedPlanTest {

    @Test
    fun adaptiveSizingFollowsRateTimeoutAndClamps() {
        assertEquals(ThroughputProbe.SizeState(3_000_000L, 1_500_000L, 0.0), ThroughputProbe().initialState(null))
        assertEquals(ThroughputProbe.SizeState(600_000L, 250_000L, 600.0), ThroughputProbe().initialState(600.0))
        // 100 Mbps for 4 s over 4 streams: 12.5 MB each, under the timeout bound.
        assertEquals(12_500_000L, ThroughputCalc.adapt(100.0, false, 1L, 50.0))
        assertEquals(64_000L, ThroughputCalc.adapt(0.0, true, 100_000L, 50.0))
        assertEquals(777L, ThroughputCalc.adapt(0.0, false, 777L, 50.0))
        assertEquals(50_000_000L, ThroughputCalc.nextPerStream(10_000.0, 50.0))
        assertEquals(64_000L, ThroughputCalc.nextPerStream(0.01, 50.0))
    }

    @Test
    fun uploadSizingKeepsSizeOnSmallDropAndSeedsUntrustedFromDownload() {
        // A 10 % drop keeps the larger current size; a 30 % drop shrinks to the new rate.
        assertEquals(2_000_000L, ThroughputCalc.adaptUpload(9.0, false, false, 2_000_000L, 10.0, 50.0))
        assertEquals(875_000L, ThroughputCalc.adaptUpload(7.0, false, false, 2_000_000L, 10.0, 50.0))
        // Untrusted window: sized from 15 % of the download rate.
        assertEquals(1_875_000L, ThroughputCalc.adaptUpload(50.0, true, false, 2_000_000L, 10.0, 50.0, 100.0))
        assertEquals(1_000_000L, ThroughputCalc.adaptUpload(50.0, false, true, 2_000_000L, 10.0, 50.0))
    }

    @Test
    fun armPlanAlternatesAndDegradesPerMode() {
        val aba = SpeedArmPlan(SpeedArmPlan.MODE_AB, "ABA", SpeedArmPlan.SRC_FRESH)
        assertEquals(listOf(SpeedArm.TCP, SpeedArm.QUIC, SpeedArm.TCP), (0..2).map { aba.armFor(it) })
        assertEquals(listOf(SpeedArm.QUIC, SpeedArm.TCP), (0..1).map { aba.copy(seq = "BAB").armFor(it) })
        assertEquals(SpeedArm.QUIC, SpeedArmPlan(SpeedArmPlan.MODE_QUIC).armFor(4))
        assertEquals(" cf_arm_mode=ab cf_arm_seq=ABA cf_arm_src=fresh", aba.sessionNotes())
        assertEquals(" cf_arm_mode=tcp cf_arm_src=fresh", aba.forMode(CaptureMode.LIGHTNING).sessionNotes())
        assertEquals("ABA", aba.copy(seq = "BAB").forMode(CaptureMode.STANDARD).seq)
        assertEquals("BAB", aba.copy(seq = "BAB").forMode(CaptureMode.EXTENDED).seq)
        assertEquals(SpeedArmPlan.TCP_ONLY.copy(src = "cached"), SpeedArmPlan.draw(false, src = "cached"))
        assertTrue(SpeedArmPlan.draw(true, Random(1)).seq in setOf("ABA", "BAB"))
    }

    @Test
    fun armSwitchHonoursFreshThenCachedWithinTtl() {
        val ttl = SpeedArmPlan.CACHE_TTL_MS
        assertEquals(false to "fresh", SpeedArmPlan.resolveSwitch(false, true, 0L, 1L))
        assertEquals(true to "cached", SpeedArmPlan.resolveSwitch(null, true, 0L, ttl))
        assertEquals(false to "default", SpeedArmPlan.resolveSwitch(null, true, 0L, ttl + 1))
        assertEquals(false to "default", SpeedArmPlan.resolveSwitch(null, true, 10L, 5L))
    }

    @Test
    fun ocaArmsAlternateAndKillSwitchReadsOff() {
        assertEquals(listOf(4, 1, 4, 1), (0..3).map { OcaArms.armForSlot(4, it) })
        assertThrows(IllegalArgumentException::class.java) { OcaArms.armForSlot(2, 0) }
        assertEquals("netflix_oca_x4" to "oca4", OcaArms.target(4) to OcaArms.sampleTag(4))
        assertTrue(OcaArms.x4Disabled(" OFF "))
        assertEquals(false, OcaArms.x4Disabled(null))
    }
}
