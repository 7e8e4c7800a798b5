@file:JvmName("UploadStateKt")

package com.belreno.android.model

/**
 * Derive the upload state from whether the run CSV is still on disk and the
 * opted-out flag.
 */
public fun deriveUploadState(csvPresent: Boolean, optedOut: Boolean): UploadState = when {
    // A missing CSV means uploaded, even when the run was opted out.
    !csvPresent -> UploadState.UPLOADED
    optedOut -> UploadState.OPTED_OUT
    else -> UploadState.PENDING
}
