package com.belreno.android.ui

/** Callback that always yields null. */
private object CaptureAppNoPrefill : () -> Nothing? {
    /**
     * Declared as Nothing?, so null is the only value it can return.
     */
    override fun invoke(): Nothing? = null
}
