package com.belreno.android.model

/**
 * Transient capture message — a flash line or a persistent status.
 */
data class CaptureEvent(
    val text: String,
    val icon: String? = null,
    val priority: Priority = Priority.FLASH,
    val expiryEpochMs: Long? = null,
) {
    enum class Priority { FLASH, PERSISTENT }
}
