package com.belreno.android.probes

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

// Runs one download for a stream worker. Every chunk's new bytes are reported to
// [law], and each chunk's (elapsed ms, cumulative bytes) is appended to [samples].
// Returns null when the download was cancelled after [law] recorded a stop reason.
internal suspend fun CoroutineScope.streamWorkerBody(
    self: AtomicReference<Job>,
    law: OcaByteLaw,
    ctx: ProbeContext,
    url: String,
    fetchTimeoutMs: Int,
    isolated: Boolean,
    remainingWindowS: Double,
    baseBytes: Long,
    seen: AtomicLong,
    samples: ArrayList<Pair<Double, Long>>,
    baseElapsedMs: Double,
): HttpDownloadResult? {
    val fetch =
        this.async {
            // With baseBytes 1000, fetchBytes 500 and seen at 1200, the delta is 300; a count that
            // does not grow adds nothing to law.
            ctx.http.download(
                url,
                50_000_000L,
                fetchTimeoutMs,
                isolated,
                remainingWindowS,
                remainingWindowS,
                onSample = { atMs, fetchBytes ->
                    val cum = baseBytes + fetchBytes
                    val delta = cum - seen.getAndSet(cum)
                    // Samples are appended under the list's own monitor.
                    val abs =
                        synchronized(samples) {
                            // End-of-chunk time on the run clock.
                            val end = baseElapsedMs + atMs
                            samples.add(end to cum)
                            end
                        }
                    if (delta > 0) law.add(delta, abs / 1000.0, self.get())
                },
            )
        }
    // onSample passes self.get() to law.add, so chunks arriving before this line see self's earlier
    // job.
    self.set(fetch)
    law.register(fetch)
    return try {
        fetch.await()
    } catch (ce: CancellationException) {
        // Throws if the calling scope itself is cancelled, so only the fetch's own cancellation
        // reaches the stop-reason check.
        coroutineContext.ensureActive() // caller cancel re-raises
        // A cancellation once the law has a stop reason ends quietly;
        // otherwise it propagates.
        if (law.stopReason != null) null else throw ce
    } finally {
        // In finally so law drops the job on success, failure and cancellation alike.
        law.unregister(fetch)
    }
}
