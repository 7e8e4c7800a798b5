package com.belreno.android.probes

/**
 * The Speed Test install id: 16 bytes rendered as lowercase hex, carried in the
 * `X-HMW-Install` request header.
 */
object SpeedInstallId {
    /** The request header carrying the id. */
    const val HEADER = "X-HMW-Install"

    /** A valid id is exactly 32 lowercase hex characters. */
    private val VALID = Regex("^[0-9a-f]{32}$")

    /** True if [id] is a syntactically valid install id. */
    fun isValid(id: String?): Boolean = id != null && VALID.matches(id)

    /** Encode 16 raw bytes as the canonical lowercase-hex id. */
    fun fromBytes(bytes: ByteArray): String {
        // Any other length is rejected, so every id built here is exactly 32 hex characters and
        // passes isValid.
        require(bytes.size == 16) { "install id needs 16 bytes" }
        // Masking with 0xFF keeps negative bytes at two digits, so -1 becomes "ff" rather than
        // "ffffffff".
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }
}
