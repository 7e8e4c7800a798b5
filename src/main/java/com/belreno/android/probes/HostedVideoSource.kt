package com.belreno.android.probes

/**
 * The provenance of the hosted-video source; [token] is the value sent on the wire.
 */
enum class HostedVideoSource(val token: String) {
    /**
     * Changing a token changes what is sent on the wire; renaming a constant does not.
     */
    WHOAMI("whoami"),
    CACHE("cache"),
    DEFAULT("default"),
}
