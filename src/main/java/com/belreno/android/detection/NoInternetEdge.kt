package com.belreno.android.detection

/**
 * Edge tracker for the no-internet state: reports only transitions.
 */
class NoInternetEdge {
    var active: Boolean = false
        private set

    companion object {
        const val EVENT_ON = "no_internet_on"
        const val EVENT_OFF = "no_internet_off"
        const val REASON_PROBES = "probes"
        const val REASON_PROOF = "proof"

        fun offReason(vetoed: Boolean): String =
            if (vetoed) REASON_PROOF else REASON_PROBES
    }

    /** Returns the new active state on a clean edge, `null` when unchanged. */
    fun update(noInternet: Boolean): Boolean? {
        // Repeated equal inputs return null. It starts inactive, so an initial false reports
        // nothing.
        if (noInternet == active) return null
        active = noInternet
        return noInternet
    }
}
