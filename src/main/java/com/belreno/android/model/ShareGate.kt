package com.belreno.android.model

/** Prefix of an upload note marking a test that isn't being uploaded. */
const val NOT_UPLOADED_PREFIX = "not_uploaded: "

/**
 * Whether an entry has a results page Share can use, given the entry's upload state and upload
 * note (`error`). [ShareStatus.message] is the wording shown under the share button.
 */
fun shareStatus(state: UploadState, lastError: String?): ShareStatus = when (state) {
    UploadState.UPLOADED -> ShareStatus(
        ready = true,
        message = "Uploaded — ready to share",
    )
    UploadState.OPTED_OUT -> ShareStatus(
        ready = false,
        message = "Kept on this device (auto-upload was off), so there's no results page to share.",
    )
    // PENDING branches run in order: a not_uploaded note wins even if it also holds http_413, and
    // any other note counts as retryable.
    UploadState.PENDING -> when {
        // No note yet means the upload simply hasn't finished.
        lastError == null -> ShareStatus(
            ready = false,
            message = "Uploading… Share unlocks once the upload finishes.",
        )
        // The note says this test won't be uploaded, so no URL will arrive.
        lastError.startsWith(NOT_UPLOADED_PREFIX) -> ShareStatus(
            ready = false,
            message = "This test isn't being uploaded (${lastError.removePrefix(NOT_UPLOADED_PREFIX)}), " +
                "so there's no results page to share.",
        )
        // An http_413 note: the test is too large to upload.
        lastError.contains("http_413") -> ShareStatus(
            ready = false,
            message = "This test is too large to upload, so there's no results page to share.",
        )
        else -> ShareStatus(
            ready = false,
            message = "Upload interrupted (${describeUploadError(lastError)}) — retrying automatically. " +
                "Share unlocks once it lands.",
        )
    }
}

/** Short human label for an upload failure note. */
fun describeUploadError(error: String): String = when {
    // First match wins: a note holding both rate_limited and http_503 reads "server busy".
    error.contains("rate_limited") -> "server busy"
    error.contains("network_error") -> "connection dropped"
    // Any three-digit 5xx code anywhere in the note, e.g. "http_502".
    Regex("http_5\\d\\d").containsMatchIn(error) -> "server error"
    else -> "upload rejected"
}
