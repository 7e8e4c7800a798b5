package com.belreno.android.model

/**
 * The local upload state of a saved run.
 *
 * `UPLOADED` means the CSV is no longer on the device.
 * `PENDING` means it still needs an upload. `OPTED_OUT` means the run was
 * marked as opted out of uploading.
 */
public enum class UploadState { UPLOADED, PENDING, OPTED_OUT }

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
