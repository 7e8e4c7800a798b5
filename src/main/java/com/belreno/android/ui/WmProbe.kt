package com.belreno.android.ui

import androidx.compose.ui.graphics.Color

/** Latency chart colors: one per probe type, the loss marks and the speed-test band. */
object WmProbe {
    val dns = Color(0xFFBF5AF2)
    val tcp = Color(0xFF30D158)
    val udp = Color(0xFF64D2FF)
    val http = Color(0xFFFFD60A)
    val ping = Color(0xFF0A84FF)
    val quic = Color(0xFFFF375F)
    val loss = Color(0xFFFF453A)
    val speedTestBand = Color(0xFFFF9F0A)
}
