/*
 * Holds one labelled statistic whose value may be null; wholeNumber defaults to false.
 */
package com.belreno.android.ui

internal data class StatRow(val label: String, val value: Double?, val unit: String, val wholeNumber: Boolean = false)
