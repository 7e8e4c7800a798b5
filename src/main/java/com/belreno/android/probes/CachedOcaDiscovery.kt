package com.belreno.android.probes

/**
 * [OcaDiscovery] that runs the wrapped discovery at most once (first successful [discover] call)
 * and returns the cached target thereafter.
 */
class CachedOcaDiscovery(
    private val inner: OcaDiscovery,
) : OcaDiscovery {

    /** Cached target: null = not yet discovered. */
    @Volatile
    private var cached: OcaTarget? = null

    /**
     * If inner.discover throws, nothing is cached and the next call runs discovery again.
     */
    override suspend fun discover(): OcaTarget? {
        // Return cached result if we already found a target.
        cached?.let { return it }
        // First call: perform real discovery.
        val result = inner.discover()
        // Written only after a successful result.
        cached = result
        return result
    }

    /**
     * Whether a target has been cached.
     * Once true it never goes false — the cache is not evicted.
     */
    val hasTarget: Boolean
        get() = cached != null

    /**
     * Cache-bypassing re-discovery: a plain [discover] would return the cached [OcaTarget]
     * instead of re-running discovery. On success the cache is replaced.
     */
    suspend fun rediscover(): OcaTarget? {
        // If this throws, the previously cached target stays in place.
        val result = inner.discover()
        cached = result
        return result
    }
}
