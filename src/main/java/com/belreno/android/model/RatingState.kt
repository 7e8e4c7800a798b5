package com.belreno.android.model

/** State of a capture's rating; [wire] is the value written into the rating marker. */
enum class RatingState(val wire: String) { SUBMITTED("submitted"), SKIPPED("skipped"), NOT_SHOWN("not_shown") }
