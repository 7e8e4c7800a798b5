package com.belreno.android.model

import com.belreno.android.probes.HostedVideoPhase
import com.belreno.android.probes.HostedVideoSchedule
import kotlin.math.max
import kotlin.math.min

/**
 * The pipeline stepper's fill model.
 *
 * Each diagram node (the "stops": **startup, video, speed1, speed2, done**, plus an `akamai` stop
 * that is inserted before `done` once it is revealed or started) is tracked as a [Stop] with a small
 * explicit [Status]: `pending → waiting | active | done | skipped`.
 *
 * Above the stops sits a passive **interstitial** concept: when no stop is active and a quiet gap
 * is open, [line] interpolates across it instead of freezing. The bar fill follows the focused
 * stop's [fill].
 */
data class LightningProgress(
    /** The visible stops, in flow order. Grown on demand by [revealed]. */
    val stops: List<Stop> = INITIAL,
    /** The passive interstitial: no measured phase active. Times are seconds from origin. */
    val gap: Gap? = null,
    /** Origin instant in ms; every `t` is an offset in seconds from it. */
    val originRealtimeMs: Long = 0L,
) {
    /** The interstitial gap after stop index `after`: entered `start` seconds after origin, expected to take `seconds`. */
    data class Gap(val after: Int, val start: Double, val seconds: Double)

    /** A diagram node id. [token] is the wire string (`startup`, `video`, `speed1`, `speed2`, `akamai`, `done`). */
    enum class Id(val token: String) {
        STARTUP("startup"),
        VIDEO("video"),
        SPEED1("speed1"),
        SPEED2("speed2"),
        AKAMAI("akamai"),
        /** The synthetic closing stop; [Event.Late] never skips it. */
        DONE("done");

        val isSpeed: Boolean get() = this == SPEED1 || this == SPEED2

        /** Speed and akamai stops run against a planned clock (see [clocked]). */
        val isClocked: Boolean get() = isSpeed || this == AKAMAI

        companion object {
            /**
             * Unknown tokens give null rather than throwing.
             */
            fun of(token: String): Id? = entries.firstOrNull { it.token == token }
        }
    }

    enum class Status { PENDING, WAITING, ACTIVE, DONE, SKIPPED }
    enum class Phase(val token: String) { DOWNLOAD("download"), UPLOAD("upload"); companion object { fun of(token: String) = entries.firstOrNull { it.token == token } } }
    enum class Reason(val token: String) {
        STALLED("stalled"), DISABLED("disabled"), LATE("late"), BACKGROUNDED("backgrounded"), INTERRUPTED("interrupted");
        companion object { fun of(token: String) = entries.firstOrNull { it.token == token } }
    }

    data class Stop(
        val id: Id,
        val status: Status = Status.PENDING,
        /** Absolute (s-from-origin) time the stop went `active`. */
        val since: Double = 0.0,
        /** Absolute (s-from-origin) time the current [phase] began. */
        val phaseSince: Double = 0.0,
        val phase: Phase? = null,
        /** Planned phase length (s) this stop is measured against, or null. */
        val clockS: Double? = null,
        /** Absolute (s-from-origin) time a bounded stop stops filling, or null. */
        val untilS: Double? = null,
        /** Skip reason — meaningful only when [status] == `skipped`. */
        val reason: Reason? = null,
        /** Result lines folded onto the stop as the probe lands. */
        val result: Result? = null,
    ) {
        val isTerminal get() = status == Status.DONE || status == Status.SKIPPED

        /** The stop had its main turn (ran to done, was skipped, or is running). */
        val isStarted get() = isTerminal || status == Status.ACTIVE
    }

    /** The probe result lines a stop carries once it lands (absent = no line). */
    data class Result(
        val rttMs: Double? = null,
        /** Video stops: quality-ladder rung ("360p"). */
        val rung: String? = null,
        /** Speed/akamai stops: download + upload Mbps. */
        val downMbps: Double? = null,
        val upMbps: Double? = null,
    )

    /** What the page tells the model. `t` is seconds since [originRealtimeMs] (callers supply it). */
    sealed interface Event {
        data class Start(val stop: Id, val clockS: Double? = null, val untilS: Double? = null) : Event
        data class PhaseChange(val stop: Id, val phase: Phase) : Event
        data class Finish(val stop: Id, val result: Result? = null) : Event
        data class Fail(val stop: Id, val reason: Reason) : Event
        data class Defer(val stop: Id) : Event
        data class QuietGap(val seconds: Double) : Event
        data class Reveal(val stop: Id) : Event
        /** Skips every pending or waiting stop except [Id.DONE]. */
        data object Late : Event
    }

    private fun indexOf(id: Id): Int = stops.indexOfFirst { it.id == id }
    private fun lastStarted(): Int = stops.indexOfLast { it.isStarted }

    /** The stops with [id] inserted before [Id.DONE] if it is absent. */
    private fun revealed(id: Id): List<Stop> {
        if (indexOf(id) >= 0) return stops
        val list = stops.toMutableList()
        // DONE must be in the list: INITIAL includes it and Start re-adds every stop it removes,
        // so the index is never -1 here, which would make add throw.
        list.add(list.indexOfFirst { it.id == Id.DONE }, Stop(id))
        return list
    }

    private fun update(id: Id, change: (Stop) -> Stop): LightningProgress {
        // An id not in the list is a no-op: these events do not reveal stops.
        val index = indexOf(id); if (index < 0) return this
        val list = stops.toMutableList(); list[index] = change(list[index])
        return copy(stops = list)
    }

    /** Fold one event into the model at time [t] (seconds since origin). */
    fun apply(t: Double, event: Event): LightningProgress = when (event) {
        is Event.Start -> {
            // The started stop moves right after the last started one; starting closes any open gap.
            val list = revealed(event.stop).toMutableList()
            val target = list.indexOfFirst { it.id == event.stop }
            // Removing first means a restarted stop's own old slot is not counted as "last
            // started". Example: startup done, others pending; Start(speed1) puts speed1 at index
            // 1, ahead of video.
            val stop = list.removeAt(target)
            val insert = list.indexOfLast { it.isStarted } + 1
            list.add(insert, stop.copy(
                status = Status.ACTIVE, since = t, phaseSince = t,
                // Clocked stops begin on the download phase; others carry no phase.
                phase = if (event.stop.isClocked) Phase.DOWNLOAD else null,
                clockS = event.clockS, untilS = event.untilS,
            ))
            // Starting any stop closes an open gap.
            copy(stops = list, gap = null)
        }
        is Event.PhaseChange -> update(event.stop) { it.copy(phase = event.phase, phaseSince = t) }
        is Event.Finish -> update(event.stop) { it.copy(status = Status.DONE, result = event.result ?: it.result) }
        is Event.Fail -> update(event.stop) { it.copy(status = Status.SKIPPED, reason = event.reason) }
        is Event.Defer -> update(event.stop) { it.copy(status = Status.WAITING) }
        is Event.QuietGap -> copy(gap = Gap(after = lastStarted(), start = t, seconds = event.seconds))
        is Event.Reveal -> copy(stops = revealed(event.stop))
        // ACTIVE stops are left running. DONE stays pending so the flow can still close.
        Event.Late -> copy(stops = stops.map {
            if ((it.status == Status.PENDING || it.status == Status.WAITING) && it.id != Id.DONE) it.copy(status = Status.SKIPPED, reason = Reason.LATE) else it
        })
    }

    /**
     * One stop's 0..1 fill at time [now].
     * Terminal stops read 1 (skip is a state, not 0). `startup` (against a fixed 2 s estimate) and
     * `video` (against [VIDEO_ESTIMATE_S]) creep on a soft emergence curve toward [SOFT_CAP];
     * speeds measure clock progress split down half / up half; akamai has no upload phase.
     */
    fun fill(stop: Stop, now: Double): Double {
        // Skipped counts as full. Pending and waiting stops read 0.
        if (stop.isTerminal) return 1.0
        if (stop.status != Status.ACTIVE) return 0.0
        val elapsed = now - stop.since
        return when {
            stop.id == Id.STARTUP -> soft(elapsed, MobileSchedule.PROGRESS_STARTUP_ESTIMATE_S)
            stop.id == Id.VIDEO -> soft(elapsed, VIDEO_ESTIMATE_S)
            stop.id.isSpeed -> {
                val c = clocked(now - stop.phaseSince, stop.clockS)
                // The clock restarts at each phase change: download maps to 0..0.5 and upload to
                // 0.5..1. Example: clockS 10, 4 s into upload gives 0.5 + 0.4 × 0.5 = 0.7.
                min(SPEED_CAP, if (stop.phase == Phase.UPLOAD) 0.5 + c * 0.5 else c * 0.5)
            }
            // Akamai measures from `since`, so a phase change does not reset its clock.
            stop.id == Id.AKAMAI -> min(SPEED_CAP, clocked(elapsed, stop.clockS))
            // Only DONE reaches this branch. It fills linearly from `since` to `untilS`. Example:
            // since 10, until 14, now 12 gives 0.5. A span of zero or less reads full.
            stop.untilS != null ->
                (stop.untilS - stop.since).takeIf { it > 0 }?.let { min(1.0, elapsed / it) } ?: 1.0
            else -> 1.0
        }
    }

    /** Line-space position (stop index units) at [now]: a stop when one is active, the live interstitial across gaps, else the last terminal stop. */
    fun line(now: Double): Double {
        // The first active stop wins over any open gap.
        stops.indexOfFirst { it.status == Status.ACTIVE }.takeIf { it >= 0 }?.let { return it.toDouble() }
        // `after` is -1 when nothing has started, so the line then runs from -1 up to 0. Example:
        // after 1, start 20, seconds 4, now 22 gives 1.5.
        gap?.let { return it.after + min(1.0, (now - it.start) / it.seconds) }
        // Stays at 0 when no stop is terminal yet.
        return max(0, stops.indexOfLast { it.isTerminal }).toDouble()
    }

    private fun unit(progress: LightningProgress, t: Double, id: Id): Double =
        progress.stops.find { it.id == id }?.let { progress.fill(it, t) } ?: 0.0

    /**
     * Bar-space position (0..1): the mean of the startup, video, speed1, speed2 and done fills.
     * The video share reads akamai's fill when an akamai stop exists, and counts as full once
     * video is done or was skipped as late.
     */
    fun units(now: Double): Double {
        // The loop only locates the VIDEO stop. INITIAL contains it and no event removes stops for
        // good, so the throw is not reached from INITIAL.
        for (stop in stops) {
            if (stop.id != Id.VIDEO) continue
            val video = when {
                // Once an akamai stop exists, the video share follows akamai's fill alone,
                // whatever video's own status, and reads 0 while akamai is pending.
                indexOf(Id.AKAMAI) >= 0 -> unit(this, now, Id.AKAMAI)
                // Unlike fill(), a video skipped for any reason other than LATE counts 0 here.
                stop.status == Status.DONE || stop.reason == Reason.LATE -> 1.0
                stop.status == Status.ACTIVE -> fill(stop, now)
                else -> 0.0
            }
            // Five shares, matching UNITS. Akamai has no share of its own.
            return (unit(this, now, Id.STARTUP) + video + unit(this, now, Id.SPEED1) + unit(this, now, Id.SPEED2) + unit(this, now, Id.DONE)) / UNITS
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Gives a 1-based step in 1..UNITS. The epsilon lifts a product that lands just below a whole
     * number. Example: units 0.4 gives step 3, and units 1.0 is clamped to 5.
     */
    fun step(now: Double): Int = min(UNITS, (units(now) * UNITS + 1e-9).toInt() + 1)

    /** The interstitial stop, when a quiet gap is open (no measured stop in flight). */
    val gapTarget: Int? get() = gap?.let { if (stops.none { s -> s.status == Status.ACTIVE }) it.after + 1 else null }

    /** The active stop, else the gap target stop, else null. */
    val current: Stop? get() = stops.find { it.status == Status.ACTIVE } ?: gapTarget?.let(stops::getOrNull)

    companion object {
        val INITIAL = listOf(Id.STARTUP, Id.VIDEO, Id.SPEED1, Id.SPEED2, Id.DONE).map { Stop(it) }
        const val UNITS = 5
        const val SOFT_KNEE = 0.8
        const val SOFT_TAU = 0.45
        const val SOFT_CAP = 0.97
        // Keeps active speed and akamai stops below full until Finish makes them terminal.
        const val SPEED_CAP = 0.97
        /** Estimate for video's soft creep: the run length of a forced hosted-video schedule. */
        val VIDEO_ESTIMATE_S = HostedVideoSchedule.runSeconds(listOf(HostedVideoPhase.FORCED))

        /** Emergence: linear to the knee (p=e/estimate), then an exponential pull to [SOFT_CAP]. */
        fun soft(elapsed: Double, estimate: Double): Double {
            val knee = SOFT_KNEE * estimate
            // Both branches give SOFT_KNEE at the knee, so the curve is continuous. Example with
            // estimate 2: 1.6 s reads 0.8, and 2.5 s reads 0.97 - 0.17·e⁻¹ ≈ 0.907.
            return if (elapsed < knee) elapsed / estimate
            else SOFT_CAP - (SOFT_CAP - SOFT_KNEE) * kotlin.math.exp(-(elapsed - knee) / (estimate * SOFT_TAU))
        }

        /** Planned-clock progress: linear toward the planned length, capped at 1; full when there is no usable clock. */
        private fun clocked(elapsed: Double, clockS: Double?): Double =
            if (clockS == null || clockS <= 0) 1.0 else min(1.0, elapsed / clockS)
    }
}
