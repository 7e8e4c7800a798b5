package com.belreno.android.ui

import android.content.Context
import com.belreno.android.data.CaptureHistoryStore

/** Loads all local capture entries from the history store. */
internal fun loadCaptureEntries(context: Context): List<CaptureHistoryStore.Entry> =
    CaptureHistoryStore.entries(context)
