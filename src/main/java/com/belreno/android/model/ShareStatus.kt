package com.belreno.android.model

/** Whether Share is enabled and, when it isn't, the reason shown under it. */
data class ShareStatus(val ready: Boolean, val message: String)
