package com.belreno.android.model

/**
 * The local upload state of a saved run.
 *
 * `UPLOADED` means the CSV is no longer on the device.
 * `PENDING` means it still needs an upload. `OPTED_OUT` means the run was
 * marked as opted out of uploading.
 */
public enum class UploadState { UPLOADED, PENDING, OPTED_OUT }
