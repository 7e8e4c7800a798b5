package com.belreno.android

/** A note logged during a capture: the chip's [text] and when it was tapped ([epochMs]). */
data class CapturedNote(
    val text: String,
    val epochMs: Long,
)
