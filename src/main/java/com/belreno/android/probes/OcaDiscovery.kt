package com.belreno.android.probes

/**
 * Discovers the OCA endpoint to measure against.
 */
interface OcaDiscovery {
    /**
     * A null result means there is no endpoint to measure against.
     */
    suspend fun discover(): OcaTarget?
}
