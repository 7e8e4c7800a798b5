package com.belreno.android.ui

/** Callback that always yields null. */
private object CaptureAppNoSsid : () -> Nothing? {
    /**
     * A single shared object, so callers never allocate a new lambda.
     */
    override fun invoke(): Nothing? = null
}
