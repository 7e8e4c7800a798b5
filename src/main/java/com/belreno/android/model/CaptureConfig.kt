/*
 * Capture settings with defaults; heaviness is derived from two of them.
 */
package com.belreno.android.model

/** What to record. */
data class CaptureConfig(
    val mode: CaptureMode = CaptureMode.STANDARD,
    val location: String? = null,
    val network: String? = null,
    val privacy: PrivacyMode = PrivacyMode.INCLUDE,
    val autoUpload: Boolean = true,
    val useCellular: Boolean = false,
    val noLimit: Boolean = false,
    val noNetworkStop: Boolean = false,
    val heavy: Boolean = false,
) {
    /**
     * Heavy counts only in continuous mode, so heavy with STANDARD reads false.
     */
    val isHeavy: Boolean
        get() = heavy && mode == CaptureMode.CONTINUOUS
}
