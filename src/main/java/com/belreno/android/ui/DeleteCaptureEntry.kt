package com.belreno.android.ui

import android.content.Context
import com.belreno.android.data.CaptureHistoryStore

/** Deletes a single capture entry from the history store. */
internal fun deleteCaptureEntry(context: Context, entry: CaptureHistoryStore.Entry) {
    // The store deletes by the entry's summary, not the entry.
    CaptureHistoryStore.delete(context, entry.summary)
}
