package com.belreno.android.services

import com.belreno.android.probes.HostedVideoKillSwitch

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolve the per-tick hosted-video kill switch (hvDisabled).
 * Waits up to 2 s for `whoamiDone`, then resolves from the fresh value, the
 * cached verdict and the time it was cached.
 */
internal suspend fun resolveHostedVideoKillSwitch(
    whoamiDone: CompletableDeferred<Unit>,
    hvDisabledFresh: AtomicReference<Boolean?>,
    hvCached: Boolean?,
    hvCachedAt: Long?,
): Boolean {
    // After a timeout it continues anyway, and the fresh value may still be null.
    if (!whoamiDone.isCompleted) withTimeoutOrNull(HostedVideoKillSwitch.FRESH_WAIT_MS) { whoamiDone.await() }
    // The fresh value is read after the wait; wall-clock time is passed, so hvCachedAt must use
    // the same clock.
    return HostedVideoKillSwitch.resolve(hvDisabledFresh.get(), hvCached, hvCachedAt, System.currentTimeMillis())
}
