package com.belreno.android.probes

/** Live check of the fine-location permission. */
fun interface PermissionState {
    /**
     * This is checked live, so each call reflects the current grant.
     */
    fun fineLocationGranted(): Boolean
}
