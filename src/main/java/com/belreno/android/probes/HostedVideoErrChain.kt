package com.belreno.android.probes

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import kotlin.sequences.Sequence
import kotlin.sequences.generateSequence

/**
 * Walks an exception's cause chain, bounded to [MAX_DEPTH] entries, and classifies the
 * common java.net/javax.net failures.
 */
object HostedVideoErrChain {

    /**
     * Bounds the walk so a cyclic cause chain still ends; a chain of 10 yields only the top
     * exception and its first 7 causes.
     */
    const val MAX_DEPTH = 8

    /** The exception plus up to [MAX_DEPTH]-1 walked causes, cycle-safe via depth bound alone; empty for null. */
    fun causes(e: Throwable?): Sequence<Throwable> =
        generateSequence(e) { cur -> cur.cause }.take(MAX_DEPTH)

    /**
     * `dns`/`tls`/`tcp`/`timeout` for the common java.net/javax.net failures on one
     * exception, or null.
     */
    fun javaNetStep(e: Throwable): String? = when (e) {
        is UnknownHostException -> "dns"
        is SSLException -> "tls"
        is SocketTimeoutException -> "timeout"
        is ConnectException, is NoRouteToHostException -> "tcp"
        else -> null
    }
}
