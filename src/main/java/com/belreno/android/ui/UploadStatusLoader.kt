package com.belreno.android.ui

import android.content.Context
import com.belreno.android.data.CaptureHistoryStore
import com.belreno.android.model.UploadState
import kotlinx.coroutines.CoroutineScope

// Loads the stored upload status of the given CSV capture.
internal fun uploadStatusLoader(
    context: Context,
    csvName: String,
): suspend CoroutineScope.() -> Pair<UploadState, String?> = {
    CaptureHistoryStore.uploadStatus(context, csvName)
}
