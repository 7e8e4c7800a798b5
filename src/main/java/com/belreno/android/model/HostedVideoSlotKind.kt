package com.belreno.android.model

/** Which slot a hosted-video run fills, written into its notes as `hv_slot=`[token]. */
enum class HostedVideoSlotKind(val token: String) {
    FIRST("first"),
    DEFERRED("deferred"),
    SCHEDULED("scheduled"),
}
