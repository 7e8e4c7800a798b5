package com.belreno.android.model

/**
 * Shared elapsed/remaining time math and formatting. Formatting handles
 * durations >= 1h.
 */
object Countdown {
    /**
     * Seconds left for a fixed-duration recording, or null when the duration
     * is not positive. Never negative — callers that must keep displaying
     * overtime use [timerDisplay].
     */
    fun remainingSeconds(durationSeconds: Long, elapsedSeconds: Long): Long? =
        if (durationSeconds <= 0) null else (durationSeconds - elapsedSeconds).coerceAtLeast(0)

    /**
     * What a capture timer shows. Returns (text, urgent). Agenda-driven
     * captures show signed overtime past the end; urgency marks only the
     * final 10 seconds of a fixed duration (elapsed mode stays plain) and
     * nothing during overtime.
     */
    fun timerDisplay(
        durationSeconds: Long,
        elapsedSeconds: Long,
        agendaDriven: Boolean,
    ): Pair<String, Boolean> {
        if (durationSeconds <= 0) {
            return format(elapsedSeconds) to false
        }
        val remaining = durationSeconds - elapsedSeconds
        // Only agenda-driven captures show overtime: duration 60 and elapsed 75 shows "+0:15",
        // while a fixed duration stays clamped at 0:00.
        if (agendaDriven && remaining < 0) {
            return "+${format(-remaining)}" to false
        }
        val clamped = remaining.coerceAtLeast(0)
        return format(clamped) to (!agendaDriven && clamped <= 10)
    }

    fun elapsedSeconds(startedAtEpoch: Long, nowEpoch: Long): Long =
        (nowEpoch - startedAtEpoch).coerceAtLeast(0)

    /**
     * Negative input shows as 0:00, and hours appear only from 3600 seconds, so 3725 gives
     * "1:02:05" and 125 gives "2:05".
     */
    fun format(totalSeconds: Long): String {
        val s = totalSeconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }
}
