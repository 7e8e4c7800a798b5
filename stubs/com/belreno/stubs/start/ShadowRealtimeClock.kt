/*
 * The phone's elapsed-realtime clock for the start (test sources only). Robolectric's paused clock
 * moves only when the start lets time pass on the main looper, in beats of about ten
 * milliseconds, so a probe timing a shorter round trip with SystemClock.elapsedRealtimeNanos()
 * would read 0 or one beat. Between beats this clock runs on with the machine's own clock, as a
 * phone's does; uptime, and with it the looper, keeps Robolectric's. Registered by AppStart's
 * @Config.
 */
package com.belreno.stubs.start

import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPausedSystemClock

/** Robolectric's paused clock, with elapsed realtime continuous between the looper's steps. */
@Implements(SystemClock::class)
class ShadowRealtimeClock : ShadowPausedSystemClock() {
    companion object {
        // The paused clock's last reading, the machine's time when it was first seen, and the
        // last answer, which never goes back.
        private var paused = 0L
        private var pausedAt = 0L
        private var last = 0L

        /** The paused clock plus the machine time since it last moved (at most one second). */
        // Hides the paused clock's static of the same name, as a Java shadow would.
        @Suppress("ACCIDENTAL_OVERRIDE")
        @JvmStatic
        @Implementation
        @Synchronized
        fun elapsedRealtimeNanos(): Long {
            val now = ShadowPausedSystemClock.elapsedRealtimeNanos()
            val real = System.nanoTime()
            if (now != paused) {
                paused = now
                pausedAt = real
            }
            last = maxOf(last, now + minOf(real - pausedAt, 1_000_000_000L))
            return last
        }
    }
}
