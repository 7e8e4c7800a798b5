package com.belreno.android.model

/**
 * Immutable JSON object builder: every call returns a new object with one more field, keys in
 * call order. A null value is written as JSON `null`.
 */
class JsonObject private constructor(private val fields: List<String>) {
    constructor() : this(emptyList())

    private fun put(key: String, literal: String?) = JsonObject(fields + (Json.quote(key) + ":" + (literal ?: "null")))

    /** Adds a string field. */
    fun str(key: String, value: String?) = put(key, value?.let { Json.quote(it) })

    /** Adds a whole-number field. */
    fun int(key: String, value: Long?) = put(key, value?.toString())

    /** Adds an Int field. */
    fun intValue(key: String, value: Int?) = put(key, value?.toString())

    /** Adds a number field; NaN and infinities, which JSON cannot hold, are written as null. */
    fun num(key: String, value: Double?) = put(key, value?.takeIf { it.isFinite() }?.toString())

    /** Adds a boolean field. */
    fun bool(key: String, value: Boolean?) = put(key, value?.toString())

    /** The object's JSON text. */
    fun build(): String = fields.joinToString(",", "{", "}")
}
