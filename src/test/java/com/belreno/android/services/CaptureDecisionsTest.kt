package com.belreno.android.services

import com.belreno.android.model.CaptureConfig
import com.belreno.android.model.CaptureMode
import com.belreno.android.probes.SpeedArmPlan
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The per-capture decisions the scheduler waits on: the hosted-video kill switch and the speed-arm plan. */
@RunWith(RobolectricTestRunner::class)
class CaptureDecisionsTest {
    private val hour = 3_600_000L

    @Test
    fun killSwitchWaitsTwoSecondsForEgressThenTrustsOnlyADayOldCache() = runBlocking {
        val never = CompletableDeferred<Unit>()
        val now = System.currentTimeMillis()
        val t0 = System.nanoTime()
        assertTrue(resolveHostedVideoKillSwitch(never, AtomicReference(null), true, now - hour))
        val waitedMs = (System.nanoTime() - t0) / 1_000_000
        assertTrue("waited $waitedMs ms", waitedMs in 1_900..4_000)
        assertFalse(resolveHostedVideoKillSwitch(never, AtomicReference(null), true, now - 25 * hour))
        // A fresh answer wins over the cache, with no wait once the egress is done.
        val done = CompletableDeferred(Unit)
        assertFalse(resolveHostedVideoKillSwitch(done, AtomicReference(false), true, now - hour))
    }

    @Test
    fun armPlanWaitsForEgressUntilTheDeadlineExceptInAgendaModes() = runBlocking {
        val clock = AndroidMonotonicClock()
        val drawn = SpeedArmPlan.TCP_ONLY.copy(src = "drawn")
        val fresh = SpeedArmPlan.TCP_ONLY.copy(src = "fresh")
        val decide: suspend (Boolean?) -> SpeedArmPlan = { drawn }
        val deadline = clock.monotonicNanos() + 5_000_000_000L

        // Standard mode takes the egress plan that arrives within the wait.
        val pending = CompletableDeferred<SpeedArmPlan>()
        launch {
            delay(300)
            pending.complete(fresh)
        }
        assertSame(fresh, awaitArmPlan(pending, service(CaptureMode.STANDARD), deadline, clock, decide))

        // Lightning never waits: it draws at once.
        val t0 = System.nanoTime()
        assertSame(drawn, awaitArmPlan(CompletableDeferred(), service(CaptureMode.LIGHTNING), deadline, clock, decide))
        assertTrue((System.nanoTime() - t0) / 1_000_000 < 1_000)

        // Past the deadline, standard mode draws too.
        assertEquals(drawn, awaitArmPlan(CompletableDeferred(), service(CaptureMode.STANDARD), clock.monotonicNanos(), clock, decide))
    }

    private fun service(mode: CaptureMode) = Robolectric.buildService(CaptureService::class.java).get().apply { config = CaptureConfig(mode = mode) }
}
