/*
 * Moves the screen only from the expected previous screen, so repeated calls with the same phase
 * change nothing.
 */
package com.belreno.android.ui

import androidx.compose.runtime.MutableState

import com.belreno.android.CapturePhase
import com.belreno.android.CaptureUiState

/** Drives screen navigation from the capture phase. */
internal fun updateScreenForPhase(
    onCaptureFinished: () -> Unit,
    ui: CaptureUiState,
    screen: MutableState<Screen>,
) {
    when (ui.phase) {
        CapturePhase.RUNNING -> {
            if (screen.value == Screen.SETUP) {
                screen.value = Screen.RUNNING
            }
        }
        CapturePhase.FINISHED -> {
            if (screen.value == Screen.RUNNING) {
                // This runs only on the RUNNING to CELEBRATION step, so later FINISHED calls do
                // not invoke onCaptureFinished again.
                onCaptureFinished()
                screen.value = Screen.CELEBRATION
            }
        }
        CapturePhase.IDLE -> {
            if (screen.value != Screen.SETUP && screen.value != Screen.HISTORY && screen.value != Screen.DETAIL) {
                screen.value = Screen.SETUP
            }
        }
    }
}
