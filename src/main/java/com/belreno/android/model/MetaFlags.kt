package com.belreno.android.model

/** Flags read back from a capture's `.meta.json` sidecar text. */
object MetaFlags {
    // MetaJson.build writes `"auto_upload":false` only when the user opted out.
    private val AUTO_UPLOAD_OFF = Regex(""""auto_upload"\s*:\s*false""")

    /** True when the sidecar records that the user opted out of auto-upload. */
    fun autoUploadOptedOut(metaText: String): Boolean = AUTO_UPLOAD_OFF.containsMatchIn(metaText)
}
