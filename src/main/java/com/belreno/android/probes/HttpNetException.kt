package com.belreno.android.probes

import java.io.IOException

/** Network-layer failure carrying an error code and an internal code. */
class HttpNetException(
    val errorCode: Int,
    val internalCode: Int,
    message: String,
    cause: Throwable?,
) : IOException(message, cause)
