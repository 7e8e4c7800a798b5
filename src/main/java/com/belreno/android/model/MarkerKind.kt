package com.belreno.android.model

/**
 * A capture marker; [wireName] names its object key `c/<captureId>/<wireName>[-<suffix>].json`
 * and its outbox file, so it must not contain "__".
 */
enum class MarkerKind(val wireName: String) {
    START("start"),
    END("end"),
    HEARTBEAT("heartbeat"),
    RATING("rating"),
}
