/*
 * Steps through a mode's timed slots one decision at a time. The caller calls next repeatedly with
 * the time, the last heavy return and whether playback is possible, runs the returned Step, and
 * reports video outcomes through videoReturned or videoDeferred. Passing a non-bulk slot leaves a
 * video owed, which plays at the bulk start if it still fits, otherwise it becomes DEFERRED. Since
 * nextIndex, owedVideo and sealedVideo persist between calls, next is not idempotent.
 */
package com.belreno.android.model

import com.belreno.android.probes.HostedVideoPhase
import com.belreno.android.probes.HostedVideoSchedule

/** Timed agenda for a diagnostic mode, interleaving bulk slots and owed videos. */
class ModeAgenda(
    val slots: List<ScheduledTask>,
    val cutoffS: Double? = null,
    val substitute: DiagnosticAction? = null,
    val videoEndByS: Double,
    var videoRunS: Double = HostedVideoSchedule.runSeconds(listOf(HostedVideoPhase.FORCED)),
) {
    /**
     * This index only grows, and it jumps to slots.size when the cutoff drops the rest of the
     * slots.
     */
    private var nextIndex = 0
    var owedVideo: HostedVideoSlotKind? = null
        private set
    var videoCompleted = false
        private set
    var capped = false
        private set

    /**
     * Holds a video given up on; Done reports it once and then clears it.
     */
    private var sealedVideo: UnplayedVideo? = null
    /**
     * Makes sure the substitute branch is entered at most once.
     */
    private var substituteDecided = false

    sealed interface Step {
        data class Video(val slot: HostedVideoSlotKind, val startAtS: Double) : Step
        data class Bulk(val index: Int, val action: DiagnosticAction) : Step
        data class Substitute(val startAtS: Double) : Step
        data class Late(val actions: List<DiagnosticAction>) : Step
        data class Wait(val untilS: Double, val wakeOnForeground: Boolean) : Step
        data class Done(val unplayedVideo: UnplayedVideo?) : Step
    }

    data class UnplayedVideo(val slot: HostedVideoSlotKind, val reason: String)

    fun next(nowS: Double, lastHeavyReturnS: Double?, canPlay: Boolean): Step {
        // Non-bulk slots whose time has come are skipped and leave a video owed.
        while (nextIndex < slots.size && !HostedVideoSchedule.isBulk(slots[nextIndex].action) &&
            slots[nextIndex].offsetSeconds <= nowS
        ) {
            // An already-owed kind such as DEFERRED is kept rather than reset to FIRST, and each
            // passed non-bulk slot is used up without producing a step.
            owedVideo = owedVideo ?: HostedVideoSlotKind.FIRST
            nextIndex += 1
        }

        val startAtS = maxOf(nowS, lastHeavyReturnS?.plus(MobileSchedule.BULK_GAP_S) ?: Double.NEGATIVE_INFINITY)
        val owed = owedVideo
        /**
         * This is the latest start that still lets the video end by videoEndByS, tightened by the
         * cutoff; lightning gives min(150 - videoRunS, 100).
         */
        val lastVideoStartS = if (cutoffS != null) minOf(videoEndByS - videoRunS, cutoffS) else videoEndByS - videoRunS
        if (owed != null && canPlay && startAtS <= lastVideoStartS) {
            owedVideo = null
            return Step.Video(owed, startAtS)
        }

        val stepWithoutVideo = nextWithoutVideo(nowS, startAtS, canPlay)
        /**
         * An owed video that was not played now stays owed as DEFERRED on later calls.
         */
        if (owedVideo != null) {
            owedVideo = HostedVideoSlotKind.DEFERRED
        }
        return stepWithoutVideo
    }

    private fun nextWithoutVideo(nowS: Double, startAtS: Double, canPlay: Boolean): Step {
        if (nextIndex < slots.size) {
            val slot = slots[nextIndex]
            // wakeOnForeground is true only when a video is owed but cannot play, so coming back
            // to the foreground can retry it.
            if (slot.offsetSeconds > nowS) return Step.Wait(slot.offsetSeconds.toDouble(), owedVideo != null && !canPlay)
            val cap = cutoffS
            // The start includes the gap; for example, 102 > 100 ends the list as Late, and only
            // the remaining bulk actions are reported.
            if (cap != null && startAtS > cap) {
                capped = true
                val remaining = slots.drop(nextIndex).map { it.action }
                val bulk = remaining.filter { HostedVideoSchedule.isBulk(it) }
                nextIndex = slots.size
                return Step.Late(bulk)
            }
            val index = nextIndex
            nextIndex += 1
            return Step.Bulk(index, slot.action)
        }

        val substitutionAction = substitute
        // The substitute runs only if no video has completed, and any owed video is sealed as
        // unplayed in its place.
        if (substitutionAction != null && !videoCompleted && !substituteDecided) {
            substituteDecided = true
            if (owedVideo != null) {
                sealedVideo = UnplayedVideo(HostedVideoSlotKind.DEFERRED, if (canPlay) "late" else "backgrounded")
                owedVideo = null
            }
            val cap = cutoffS
            if (cap != null && startAtS > cap) {
                capped = true
                return Step.Late(listOf(substitutionAction))
            }
            return Step.Substitute(startAtS)
        }

        val lastStartS = if (cutoffS != null) minOf(videoEndByS - videoRunS, cutoffS) else videoEndByS - videoRunS
        // With a video owed but no playback, the agenda waits until the last start time in case
        // playback becomes possible.
        if (owedVideo != null && !canPlay && nowS < lastStartS) {
            return Step.Wait(lastStartS, true)
        }
        if (owedVideo != null) {
            sealedVideo = UnplayedVideo(HostedVideoSlotKind.DEFERRED, if (canPlay) "late" else "backgrounded")
            owedVideo = null
        }
        val done = sealedVideo
        sealedVideo = null
        return Step.Done(done)
    }

    fun videoReturned(completed: Boolean) {
        // Once true, this flag stays true, so a later incomplete video cannot clear it.
        videoCompleted = videoCompleted || completed
    }

    fun videoDeferred() {
        owedVideo = HostedVideoSlotKind.DEFERRED
    }

    /**
     * Falls back to the sealed video, so a given-up slot is still reported until Done clears it.
     */
    fun getPendingVideoSlot(): HostedVideoSlotKind? = owedVideo ?: sealedVideo?.slot

    /** Bulk actions not yet started, plus the undecided substitute; empty when there is no cutoff. */
    fun getUnstartedSlots(): List<DiagnosticAction> {
        if (cutoffS == null) return emptyList()
        val actions = slots.drop(nextIndex).map { it.action }.filter { HostedVideoSchedule.isBulk(it) }.toMutableList()
        substitute?.let { action -> if (!videoCompleted && !substituteDecided) actions.add(action) }
        return actions
    }

    /**
     * capped is set by either cutoff branch, whether for the remaining slots or for the
     * substitute.
     */
    fun getStopReason(): String = if (capped) MobileSchedule.REASON_DURATION_CAP else MobileSchedule.REASON_AGENDA_COMPLETE

    companion object {
        fun lightning(): ModeAgenda = ModeAgenda(
            slots = CaptureSchedule.LIGHTNING,
            cutoffS = MobileSchedule.LIGHTNING_CUTOFF_S,
            substitute = CaptureSchedule.LIGHTNING_SUBSTITUTE,
            videoEndByS = MobileSchedule.LIGHTNING_WATCHDOG_S,
        )

        fun standard(horizonS: Long): ModeAgenda = ModeAgenda(
            slots = CaptureSchedule.STANDARD,
            videoEndByS = horizonS - MobileSchedule.QUIET_TAIL_S,
        )
    }
}
