package com.belreno.android.ui

/** Callback that always yields null. */
private object CaptureAppNullLambda10 : () -> Nothing? {
    /**
     * Declared as Nothing?, so null is the only value it can return.
     */
    override fun invoke(): Nothing? = null
}
