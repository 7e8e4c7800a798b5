package com.belreno.android.probes

/**
 * Explicit per-probe dependencies, bundled for type-safe access (no untyped map lookup).
 */
data class ProbeContext(
    val net: BoundNetwork,
    val http: HttpEngine,
    val metered: () -> Boolean,
    val grants: PermissionState,
    val clock: MonotonicClock,
)
