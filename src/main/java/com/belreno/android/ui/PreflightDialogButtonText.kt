/*
 * Picks the confirm label for a preflight dialog: "Start Heavy" for HEAVY_START, "Use Heavy" for
 * every other variant.
 */
package com.belreno.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class PreflightDialogButtonText(private val dialog: PreflightDialog) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (dialog is PreflightDialog.HEAVY_START) "Start Heavy" else "Use Heavy")
    }
}
