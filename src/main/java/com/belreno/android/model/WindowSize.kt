package com.belreno.android.model

/**
 * Responsive-layout helpers (pure / JVM-testable).
 *
 * Pure functions of width so they're unit-testable without a Compose tree.
 */
object WindowSize {
    /** Compact-width upper bound; at or above this the window is "medium/large". */
    const val EXPANDED_WIDTH_DP: Int = 600

    /** True when the window is at least [EXPANDED_WIDTH_DP] wide. */
    fun isLargeScreen(widthDp: Int): Boolean = widthDp >= EXPANDED_WIDTH_DP
}
