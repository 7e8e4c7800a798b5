package com.belreno.android.model

/**
 * v4 methodology markers on throughput rows and the `cal_model=` tag that
 * records which goodput model applies to them.
 */
object Methodology {
    const val CAL_MODEL_TAG = "cal_model="
    const val CAL_MODEL_PREFLIGHT = "preflight"
    const val CAL_MODEL_DEFAULT = "default"

    /** Keys present in `notes` when the leg ran with v4 methodology. */
    val V4_MARKER_KEYS = setOf("ul_max_s", "dl_cap_mb", "ul_cap_mb")

    /**
     * Appends [CAL_MODEL_TAG] to a throughput row's `notes` when it carries a
     * v4 marker key. Rows without one and all non-throughput rows pass
     * through unchanged.
     *
     * [preflightMeasured] selects `preflight` over `default` as the tag value.
     */
    fun stampCalModel(row: CsvRow, preflightMeasured: Boolean): CsvRow {
        if (row.measurementType != "throughput_down" &&
            row.measurementType != "throughput_up"
        ) {
            return row
        }
        val isV4 = row.notes.splitToSequence(' ').any {
            // A word without '=' yields "", so a bare "ul_max_s" with no value never marks the row
            // as v4.
            val key = it.substringBefore('=', missingDelimiterValue = "")
            key in V4_MARKER_KEYS
        }
        if (!isV4) return row
        val model = if (preflightMeasured) CAL_MODEL_PREFLIGHT else CAL_MODEL_DEFAULT
        // The leading space keeps the tag a separate space-delimited token; each call appends
        // another tag.
        return row.copy(notes = row.notes + " " + CAL_MODEL_TAG + model)
    }
}
