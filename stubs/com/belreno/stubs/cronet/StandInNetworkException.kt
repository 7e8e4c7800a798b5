/*
 * Stand-in (test sources only) for Cronet's NetworkException: a java.net failure of
 * StandInUrlRequest, carried with the Cronet error code and Chromium net error that fit it.
 */
package com.belreno.stubs.cronet

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.chromium.net.NetworkException

/** A network failure with its Cronet error code and Chromium net error number. */
class StandInNetworkException private constructor(
    message: String,
    cause: Throwable,
    private val code: Int,
    private val netError: Int,
) : NetworkException(message, cause) {
    override fun getErrorCode(): Int = code

    override fun getCronetInternalErrorCode(): Int = netError

    // As in Cronet, only these failures are worth an immediate retry.
    override fun immediatelyRetryable(): Boolean =
        code == ERROR_NETWORK_CHANGED || code == ERROR_TIMED_OUT || code == ERROR_CONNECTION_CLOSED || code == ERROR_CONNECTION_RESET

    companion object {
        /** Maps [e] to its codes; [connecting] tells a connect timeout from a read timeout. */
        fun of(
            e: Exception,
            connecting: Boolean,
        ): StandInNetworkException {
            val text = e.message.orEmpty()
            // Linux reports a connect that ran out of time as a ConnectException "Connection timed out".
            val (code, netError) =
                when {
                    e is UnknownHostException -> ERROR_HOSTNAME_NOT_RESOLVED to -105
                    e is NoRouteToHostException -> ERROR_ADDRESS_UNREACHABLE to -109
                    e is SocketTimeoutException || "timed out" in text ->
                        if (connecting) ERROR_CONNECTION_TIMED_OUT to -118 else ERROR_TIMED_OUT to -7
                    e is ConnectException -> ERROR_CONNECTION_REFUSED to -102
                    "reset" in text -> ERROR_CONNECTION_RESET to -101
                    else -> ERROR_OTHER to -2
                }
            return StandInNetworkException("Exception in UrlRequest: $e, ErrorCode=$code, InternalErrorCode=$netError", e, code, netError)
        }
    }
}
