package com.belreno.android.probes

import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The shared stop laws of the download, upload and OCA streams. */
class ByteLawsTest {

    @Test
    fun downloadLawWaitsForMinTimeThenLatchesFirstReason() {
        val law = DownloadByteLaw(minTimeS = 2.0, maxTimeS = 4.0, maxBytes = 1000L, startNanos = 0L)
        // Over the byte cap before the time floor: no stop yet.
        assertNull(law.add(1500L, 1_000_000_000L))
        assertEquals("max_bytes", law.add(1L, 2_500_000_000L))
        // Past the wall the first reason still stands, and bytes keep counting.
        assertEquals("max_bytes", law.add(1L, 5_000_000_000L))
        assertEquals(1502L, law.total)
        assertEquals("max_time", DownloadByteLaw(0.0, 4.0, null, 0L).add(1L, 4_000_000_000L))
    }

    @Test
    fun uploadLawTimesFromEarliestStartAndHoldsItsDecision() {
        val law = UploadByteLaw(maxTimeS = 4.0, maxBytes = 1000L, capFloorS = 2.0)
        assertNull(law.check(5_000_000_000L))
        law.start(2_000_000_000L)
        law.start(1_000_000_000L)
        val credit = law.newCredit()
        assertEquals(600L, credit.credit(600L))
        assertEquals(0L, credit.credit(500L))
        assertEquals(900L, credit.credit(1500L))
        // 1.0 s after the earliest start: the byte cap waits for the 2 s floor.
        assertNull(law.check(2_000_000_000L))
        assertEquals("max_bytes", law.check(3_500_000_000L))
        assertEquals("max_bytes", law.check(9_000_000_000L))
        assertEquals(1500L, law.total)
    }

    @Test
    fun ocaLawByteBudgetOnlyForParallelArmAndCancelsInFlight() {
        val x4 = OcaByteLaw(conns = 4, minTimeS = 10.0, maxTimeS = 12.0)
        val a = Job()
        val b = Job()
        x4.register(a)
        x4.register(b)
        assertNull(x4.add(200_000_000L, 5.0))
        assertEquals("byte_budget", x4.add(0L, 8.5))
        assertTrue(a.isCancelled && b.isCancelled)
        assertEquals(8.5, x4.stoppedAtS!!, 0.0)
        // A job registered after the stop is cancelled at once.
        val late = Job().also { x4.register(it) }
        assertTrue(late.isCancelled)

        val x1 = OcaByteLaw(conns = 1, minTimeS = 10.0, maxTimeS = 12.0)
        val caller = Job().also { x1.register(it) }
        val other = Job().also { x1.register(it) }
        assertNull(x1.add(200_000_000L, 8.5))
        // On max_time the stream that hit the wall finishes on its own; the others are cancelled.
        assertEquals("max_time", x1.add(1L, 12.0, caller))
        assertFalse(caller.isCancelled)
        assertTrue(other.isCancelled)
    }
}
