package com.belreno.android

import com.belreno.android.detection.LiveSnapshot
import com.belreno.android.model.LightningProgress

/**
 * What the capture screens render, published by [CaptureBus]. Every field has a default, so
 * CaptureUiState() is the idle state.
 */
data class CaptureUiState(
    val phase: CapturePhase = CapturePhase.IDLE,
    val captureId: String? = null,
    /** Capture start in epoch seconds; null until a capture runs. */
    val startedAtEpoch: Long? = null,
    val durationSeconds: Long = 0L,
    val agendaDriven: Boolean = false,
    val lightningProgress: LightningProgress? = null,
    val snapshot: LiveSnapshot? = null,
    val isFlight: Boolean = false,
    val useCellular: Boolean = false,
    val heavy: Boolean = false,
    val onBattery: Boolean = false,
    /** Why heavy steps are paused ("thermal", "lowpower"), or null. */
    val heavyPaused: String? = null,
    val capturedNotes: List<CapturedNote> = emptyList(),
    /** Name of the CSV written when the capture finished. */
    val csvName: String? = null,
)
