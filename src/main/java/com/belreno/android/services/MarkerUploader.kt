package com.belreno.android.services

import com.belreno.android.model.MarkerKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Two-phase marker delivery:
 *
 * 1. [deliver] — persist the payload to [outbox] synchronously, then fire an
 *    immediate background PUT.
 * 2. [drain] — re-attempts everything still pending with short bounded
 *    retries, then **deletes** what delivered.
 */
class MarkerUploader(
    private val outbox: MarkerOutbox,
    private val client: R2Client,
) {
    /** Persist, then attempt one immediate delivery off the main thread. */
    fun deliver(scope: CoroutineScope, captureId: String, kind: MarkerKind, suffix: String?, body: String) {
        // The payload is persisted before the launch, so a failed PUT or a process death still
        // leaves a copy for drain().
        outbox.enqueue(captureId, kind, body, suffix)
        scope.launch(Dispatchers.IO) {
            val key = keyFor(captureId, kind, suffix)
            // Only a successful PUT clears the copy; any failure leaves it in the outbox
            // untouched.
            if (client.put(key, body.toByteArray(), JSON)) outbox.clear(captureId, kind, suffix)
            // Failure already kept the outbox copy; drain() picks it up.
        }
    }

    /** Re-attempt every pending marker; delete on success, keep on failure. */
    suspend fun drain(nowMs: Long) {
        outbox.prune(nowMs = nowMs)
        for (file in outbox.pending()) {
            // Files whose key cannot be recovered, or whose bytes cannot be read, are skipped but
            // never deleted.
            val key = MarkerOutbox.keyFor(file) ?: continue
            val body = runCatching { file.readBytes() }.getOrNull() ?: continue
            var delivered = false
            // Up to three attempts per file, waiting 0, 3,000 and 8,000 ms, so one stuck file can
            // hold a drain for about 11 s plus request time.
            for (delay in RETRY) {
                if (delay > 0) kotlinx.coroutines.delay(delay)
                if (client.put(key, body, JSON)) { delivered = true; break }
            }
            if (delivered) outbox.delete(file)
        }
    }

    private fun keyFor(captureId: String, kind: MarkerKind, suffix: String?): String {
        val name = if (suffix != null) "${kind.wireName}-$suffix" else kind.wireName
        return "c/$captureId/$name.json"
    }

    private companion object {
        private const val JSON = "application/json"
        val RETRY = listOf(0L, 3_000L, 8_000L) // wait before each delivery attempt of a pending marker per drain
    }
}
