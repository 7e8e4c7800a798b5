package com.belreno.android.model

/**
 * Builds the rating marker body for a capture. The 1-5 score is only carried for submitted
 * ratings; skipped and not-shown states carry none.
 */
object RatingMarker {

    fun body(captureId: String, state: RatingState, mosAcr: Int? = null,
             linkClass: String? = null, ratedAtIso: String? = null, modeledMos: String? = null): String {
        // The score is dropped when it is null or outside 1..5, even for SUBMITTED; 0 or 6 yields
        // no score. causePartition is always left null here.
        val rating = if (state == RatingState.SUBMITTED && mosAcr in 1..5) mosAcr else null
        return MarkerPayloads.rating(captureId, state.wire, ratedAtIso, rating, causePartition = null,
            linkClass = linkClass, modeledMos = modeledMos)
    }
}
