package com.belreno.android.ui

/**
 * There are only two contexts, so a when over this enum must handle both.
 */
enum class ChipContext {
    FLIGHT,
    UNIVERSAL,
}
