package com.belreno.android.services

import android.content.Context
import java.util.UUID

/**
 * Where uploads go and how they are authorised: objects are PUT to [uploadUrl] with
 * [uploadToken] as the bearer token; [uploaderId] names this install in meta.json.
 *
 * The endpoint and token are read from the app's settings file (`wm_settings`, the file that
 * also holds the `WM_OCA_X4` override), keys `WM_UPLOAD_URL` (base URL) and `WM_UPLOAD_TOKEN`.
 * Without a token nothing is sent and captures stay on the device.
 */
class UploadConfig(
    private val endpoint: String,
    /** Bearer token sent with every PUT; empty when none is configured. */
    val uploadToken: String,
    /** Stable per-install id, written to meta.json as `uploader_id`. */
    val uploaderId: String,
) {
    /** True when a token is configured, so uploads can succeed. */
    val hasToken: Boolean get() = uploadToken.isNotBlank()

    /** Full PUT URL of the object [key], e.g. `c/<captureId>/end.json`. */
    fun uploadUrl(key: String): String = "${endpoint.trimEnd('/')}/$key"

    companion object {
        private const val KEY_URL = "WM_UPLOAD_URL"
        private const val KEY_TOKEN = "WM_UPLOAD_TOKEN"
        private const val KEY_UPLOADER_ID = "uploader_id"
        private const val PREFS = "wm_settings"

        /** Reads the configuration, making the uploader id on first use. */
        @Synchronized
        fun from(context: Context): UploadConfig {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val id =
                prefs.getString(KEY_UPLOADER_ID, null)
                    ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_UPLOADER_ID, it).apply() }
            return UploadConfig(prefs.getString(KEY_URL, null).orEmpty(), prefs.getString(KEY_TOKEN, null).orEmpty(), id)
        }
    }
}
