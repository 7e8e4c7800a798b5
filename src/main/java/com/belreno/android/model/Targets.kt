package com.belreno.android.model

/** Default probe and speed-test targets. */
object Targets {
    /**
     * A fixed IP the code names, or, when the `belreno.fixedIpHost` system property is set (runs
     * and tests on a host give 127.0.0.1), that address: no traffic then goes to the public IP.
     */
    fun fixedIp(ip: String): String = System.getProperty("belreno.fixedIpHost") ?: ip

    /** Ping targets. */
    val PING = listOf(fixedIp("8.8.8.8"), fixedIp("1.1.1.1"))

    /** Plain (UDP/53) DNS resolvers. */
    val UDP_DNS = listOf(fixedIp("8.8.8.8"), fixedIp("1.1.1.1"), fixedIp("9.9.9.9"))

    /** QNAME the DNS probe looks up. */
    const val DNS_QNAME = "www.google.com"

    /** `host:port` TCP-connect targets. */
    val TCP = listOf(fixedIp("8.8.8.8") + ":443", fixedIp("1.1.1.1") + ":443", "cloudflare-quic.com:443")

    /** `host:port` QUIC targets. */
    val QUIC = listOf("google.com:443", "cloudflare.com:443", "cloudflare-quic.com:443")

    /** Bare hostnames used as QUIC hints. */
    val QUIC_HINT_HOSTS = listOf(
        "google.com",
        "www.google.com",
        "cloudflare.com",
        "www.cloudflare.com",
        "cloudflare-quic.com",
    )

    /** HTTPS targets (full URLs). */
    val HTTP = listOf(
        "https://www.google.com",
        "https://cloudflare.com",
        "https://fast.com",
        "https://dash.akamaized.net",
    )

    /** Speed-test Worker origin and its download/upload paths; `{size}` is the byte count. */
    const val SPEED_WORKER_BASE = "https://upload.workers.linkcheck.example"
    /**
     * Unlike SPEED_WORKER_UP_PATH, this path carries the `{size}` byte count as a query parameter.
     */
    const val SPEED_WORKER_DOWN_PATH = "/speed-test/download?bytes={size}"
    const val SPEED_WORKER_UP_PATH = "/speed-test/upload"

    /** Cloudflare speed-test download/upload URLs; `{size}` is the byte count. */
    const val SPEED_DOWN_URL = "https://speed.cloudflare.com/__down?bytes={size}"
    /**
     * No `{size}` placeholder here, unlike the download URL.
     */
    const val SPEED_UP_URL = "https://speed.cloudflare.com/__up"

    /** HTTPS egress host for the TCP speed test. */
    const val SPEED_TCP_BASE = "https://tcp.linkcheck-net.example"

    /** HTTPS egress host for the QUIC speed test. */
    const val SPEED_QUIC_HOST = "quic.linkcheck.example"
    /**
     * Built from SPEED_QUIC_HOST so the bare host and the URL always agree; a const may
     * interpolate another const.
     */
    const val SPEED_QUIC_BASE = "https://$SPEED_QUIC_HOST"

    /**
     * A bare hostname, not a URL, unlike the other speed entries.
     */
    const val SPEED_CLOUDFLARE = "speed.cloudflare.com"
    /**
     * A fixed file URL with no `{size}` placeholder, so its download size can't be chosen per
     * test.
     */
    const val SPEED_AKAMAI = "https://dash.akamaized.net/akamai/dlm/100MB.bin"

    /** Host of the speed-test Worker. */
    const val SPEED_WORKER_TARGET = "workers.linkcheck.example"
}
