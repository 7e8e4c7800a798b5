package com.belreno.android.probes

/** Every probe exposes the CSV `type` tag. */
interface Probe {
    /**
     * Each implementation supplies a fixed tag, such as "ping".
     */
    val type: String
}
