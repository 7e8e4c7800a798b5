/*
 * Defines four fixed enum constants with no fields or methods attached.
 */
package com.belreno.android.model

/** Quick-diagnostic actions. */
enum class DiagnosticAction {
    SPEEDTEST_CF,
    SPEEDTEST_AKAMAI,
    NETFLIX_OCA,
    HOSTED_VIDEO
}
