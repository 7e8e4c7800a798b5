package com.belreno.android.probes

import java.io.IOException

/**
 * Raised for an unexpected HTTP status.
 */
class HttpStatusException(
    /** HTTP status code. */
    val status: Int,
    /** True when the failure was flagged as coming with a `cf-ray` header. */
    val cfRay: Boolean,
    message: String,
) : IOException(message)
