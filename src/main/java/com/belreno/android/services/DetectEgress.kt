/*
 * Runs one egress lookup on the given network, keeps the hosted-video flag and pack in the shared
 * references, persists them along with the speed-test group, then lets the arm plan be decided.
 */
package com.belreno.android.services

import android.content.Context
import android.net.Network
import android.util.Log
import com.belreno.android.model.TimestampFormat
import com.belreno.android.probes.HostedVideoPack
import com.belreno.android.probes.RowBuilders
import com.belreno.android.probes.SpeedArmPlan
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicReference

// Looks up the egress identity, persists the flags it carries and logs the egress IP.
// The arm plan and the whoami signal are always completed, even when detection fails.
internal suspend fun detectEgress(
    network: Network,
    hvDisabledFresh: AtomicReference<Boolean?>,
    decideArmPlan: suspend (Boolean?) -> SpeedArmPlan,
    log: CsvFileLogger,
    egressClock: AndroidMonotonicClock,
    egressId: String,
    armPlan: CompletableDeferred<SpeedArmPlan>,
    whoamiDone: CompletableDeferred<Unit>,
    appCtx: Context?,
    hvPackFresh: AtomicReference<HostedVideoPack?>,
) {
    try {
        val whoami = EgressDetector(network, CaptureService.WHOAMI_FETCH_TIMEOUT_MS).detectWhoami()
        // The group and the disabled flag count only when an IP came back, while the pack below is
        // taken even without one.
        val ab = whoami?.takeIf { it.ip != null }?.speedtestAb
        // With a null context the !! throws inside runCatching, so the value simply goes unsaved.
        if (ab != null) runCatching { SpeedTestPrefs.storeAb(appCtx!!, ab, System.currentTimeMillis()) }
        val hvDisabled = whoami?.takeIf { it.ip != null }?.hvDisabled
        if (hvDisabled != null) {
            hvDisabledFresh.set(hvDisabled)
            runCatching { SpeedTestPrefs.storeHvDisabled(appCtx!!, hvDisabled, System.currentTimeMillis()) }
        }
        whoami?.hv?.let { pack ->
            hvPackFresh.set(pack)
            runCatching { SpeedTestPrefs.storeHvPack(appCtx!!, pack) }
                .onFailure { t -> Log.w("CaptureService", "hv: pack not persisted", t) }
        }
        // Gets null when the lookup failed, and the returned plan is not used here.
        decideArmPlan(ab)
        whoami?.ip?.let { ip ->
            log.log(RowBuilders.sessionEgressIp(TimestampFormat.format(egressClock.nowUtc()), egressId, ip))
        }
    } finally {
        // complete does nothing if the deferred is already done, so this TCP-only plan marked
        // "default" applies only when nothing completed it first.
        armPlan.complete(SpeedArmPlan.TCP_ONLY.copy(src = "default"))
        whoamiDone.complete(Unit)
    }
}
