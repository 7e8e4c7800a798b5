package com.belreno.android.model

/** How private values are treated in collected output: kept as-is,
 *  hashed, or omitted. */
enum class PrivacyMode {
    /**
     * INCLUDE leaves values and CSV content unchanged, while OMIT makes applyMeta return null.
     */
    INCLUDE,
    HASH,
    OMIT,
}
