package com.belreno.android.probes

/** Run context; pack items' eligibility is judged per context. */
enum class HostedVideoContext(val token: String) {
    FLIGHT("flight"), GROUND("ground");

    companion object {
        fun of(isFlight: Boolean): HostedVideoContext = if (isFlight) FLIGHT else GROUND
    }
}
