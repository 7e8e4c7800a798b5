/*
 * Closed set of dialog cases, so a when over them needs no else branch.
 */
package com.belreno.android.ui

import com.belreno.android.model.CaptureConfig

sealed interface PreflightDialog {
    data object NO_INTERNET : PreflightDialog
    data object CELLULAR : PreflightDialog
    data object CAPTIVE : PreflightDialog
    /**
     * The only case carrying data: its CaptureConfig.
     */
    data class HEAVY_START(val config: CaptureConfig) : PreflightDialog
    data object HEAVY_CHOOSE : PreflightDialog
}
