/*
 * Pairs an integer value with its display label and emoji.
 */
package com.belreno.android.ui

internal data class Face(val value: Int, val label: String, val emoji: String)
