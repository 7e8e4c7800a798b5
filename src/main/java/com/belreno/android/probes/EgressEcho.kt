package com.belreno.android.probes

/**
 * Minimal, dependency-free reader for the `/whoami` JSON: the echoed egress `ip` plus the
 * `speedtest_ab` and `hv_disabled` boolean switches.
 */
object EgressEcho {
    const val URL = "https://netcheck.example/whoami"

    private val IP_FIELD = Regex("\"ip\"\\s*:\\s*\"([^\"]*)\"")
    /** Exact JSON boolean so any other wire shape can't misread as `true`. */
    private val SPEEDTEST_AB_FIELD = Regex("\"speedtest_ab\"\\s*:\\s*(true|false)\\b")
    /** Exact JSON boolean, same reading as [SPEEDTEST_AB_FIELD]: any other wire shape
     *  (absent key, `"true"` string, missing close) reads as false. */
    private val HV_DISABLED_FIELD = Regex("\"hv_disabled\"\\s*:\\s*(true|false)\\b")

    /** True only for the exact `"speedtest_ab": true` wire shape; absent, false, or any
     *  drifted spelling reads as false. */
    fun parseSpeedtestAb(body: String): Boolean =
        SPEEDTEST_AB_FIELD.find(body)?.groupValues?.get(1) == "true"

    /** True only for the exact `"hv_disabled": true` wire shape. Absent/false/drifted
     *  reads as false. */
    fun parseHvDisabled(body: String): Boolean =
        HV_DISABLED_FIELD.find(body)?.groupValues?.get(1) == "true"

    /** Returns the numeric IP string, or null if absent / non-numeric. */
    fun parse(body: String): String? =
        IP_FIELD.find(body)?.groupValues?.get(1)?.trim()?.takeIf { isNumericIp(it) }

    /** Empty or over-45-char input is rejected; otherwise dispatches on ':' to the IPv6 or IPv4 check. */
    fun isNumericIp(s: String): Boolean {
        if (s.isEmpty() || s.length > 45) return false
        return if (s.contains(':')) isIpv6(s) else isIpv4(s)
    }

    private fun isIpv4(s: String): Boolean {
        val parts = s.split('.')
        if (parts.size != 4) return false
        return parts.all { p ->
            p.length in 1..3 && p.all { it.isDigit() } &&
                (p.length == 1 || p[0] != '0') && p.toInt() in 0..255
        }
    }

    /** IPv6 — a small acceptor rejects anything wildly non-addressy; `::` compression honored. */
    private fun isIpv6(s: String): Boolean {
        val groups = if ("::" in s) {
            if (s.indexOf("::") != s.lastIndexOf("::")) return false   // only one `::` allowed
            val (l, r) = s.split("::", limit = 2)
            val left = if (l.isEmpty()) emptyList() else l.split(':')
            val right = if (r.isEmpty()) emptyList() else r.split(':')
            if (left.size + right.size > 7) return false
            left + right
        } else {
            val g = s.split(':'); if (g.size != 8) return false; g
        }
        return groups.all { it.length in 1..4 && it.all { c -> c.isDigit() || (c in 'a'..'f') || (c in 'A'..'F') } }
    }
}
