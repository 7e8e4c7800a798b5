package com.belreno.android.model

/**
 * One cell of the live honeycomb. Its state is mutable: the grid updates cells in place.
 */
data class HexCell(
    val x: Double,
    val y: Double,
    var quality: QualityRating? = null,
    var isSpeedTest: Boolean = false,
    var faded: Boolean = false,
)
