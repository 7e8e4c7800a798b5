package com.belreno.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belreno.android.CapturePhase
import com.belreno.android.CaptureUiState
import com.belreno.android.detection.LiveSnapshot

// Preview content: the results screen for a finished run with the given snapshot.
internal class ResultsScreenTabletPreviewContent(
    private val snap: LiveSnapshot,
) {
    @Composable
    operator fun invoke() {
        // A fixed run id and the FINISHED phase give every render of this preview the same
        // completed run.
        val state = CaptureUiState(phase = CapturePhase.FINISHED, captureId = "wm-preview1234", snapshot = snap)
        // Remembered so the no-op keeps a stable identity across recompositions.
        val noOp = remember { { } }
        ResultsScreen(state = state, onNewTest = noOp)
    }
}
