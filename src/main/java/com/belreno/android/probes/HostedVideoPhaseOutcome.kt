package com.belreno.android.probes

class HostedVideoPhaseOutcome {
    var disabled: Boolean = false
        private set
    var masterNotFound: Boolean = false
        private set
    var errorLog: Int = 0
        private set
    var fatal: String? = null // "error" | "codec" | "disabled"
        private set

    private data class Failure(val http: Int?, val step: String?, val raw: HostedVideoRawErr?)

    data class Resolved(val skipped: String?, val err: String?, val raw: HostedVideoRawErr? = null)

    private var firstErr: Failure? = null
    private var fatalErr: Failure? = null

    // A failed load. Only the first failure with a status or step is retained; its raw is surfaced
    // only when the outcome resolves to an inconclusive skip (error/timeout).
    fun loadError(role: HostedVideoRequest.Role, httpStatus: Int?, headers: Map<String, List<String>>, step: String?, raw: HostedVideoRawErr? = null) {
        errorLog++
        if (firstErr == null && (httpStatus != null || step != null)) firstErr = Failure(httpStatus, step, raw)
        if (isMasterKillSwitch(role, httpStatus, headers)) disabled = true
        if (isMasterNotFound(role, httpStatus)) masterNotFound = true
    }

    // A fatal playback error (error / codec). When it carries a status or step, resolve() prefers it over the first load failure.
    fun playerError(httpStatus: Int?, step: String?, codec: Boolean, raw: HostedVideoRawErr? = null) {
        fatalErr = Failure(httpStatus, if (codec) "codec" else step, raw)
        // A kill switch seen earlier relabels any later fatal error as disabled, so it is never
        // reported as codec or error.
        fatal = if (disabled) "disabled" else if (codec) "codec" else "error"
    }

    fun resolve(early: String?, startupMs: Int?): Resolved {
        val skipped = when {
            // Precedence is disabled, then an early skip, then a fatal error, then a missing
            // startup time.
            disabled -> "disabled"
            early != null -> early
            fatal != null -> fatal
            startupMs == null -> "timeout"
            else -> null
        }
        // Only inconclusive skips carry an error class; any other skip, or none, returns no err.
        if (skipped != "error" && skipped != "timeout") return Resolved(skipped, null)
        val fe = fatalErr
        // A fatal error with neither status nor step falls back to the first load failure; codec
        // errors always have a step.
        val src = if (fe != null && fe.http == null && fe.step == null) null else fe
        val failure = src ?: firstErr
        val errClass = HostedVideoDecomposition.errClass(failure?.http, failure?.step, skipped == "timeout")
        val raw = failure?.raw
        // Raw detail is dropped for HTTP error classes.
        return Resolved(skipped, errClass, if (raw != null && !errClass.startsWith("http_")) raw else null)
    }

    companion object {
        fun isMasterKillSwitch(role: HostedVideoRequest.Role, httpStatus: Int?, headers: Map<String, List<String>>): Boolean =
            role == HostedVideoRequest.Role.MULTIVARIANT && HostedVideoDecomposition.isKillSwitch(httpStatus, headers)

        fun isMasterNotFound(role: HostedVideoRequest.Role, httpStatus: Int?): Boolean =
            role == HostedVideoRequest.Role.MULTIVARIANT && httpStatus == 404

    }
}
