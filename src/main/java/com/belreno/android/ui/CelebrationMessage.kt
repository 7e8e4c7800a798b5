package com.belreno.android.ui

import android.content.Context

import com.belreno.android.CaptureUiState
import com.belreno.android.model.QualityRating

/** Picks the celebration message for the rating and the capture duration. */
fun celebrationMessage(context: Context, quality: QualityRating, state: CaptureUiState): String =
    pickCelebrationMessage(context, quality, state.durationSeconds)
