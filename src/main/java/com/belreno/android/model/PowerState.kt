package com.belreno.android.model

/** Charging/battery state captured for a sample, written as [token]. */
enum class PowerState(val token: String) {
    BATTERY("battery"),
    CHARGING("charging"),
    FULL("full"),
    UNKNOWN("unknown");

    companion object {
        /** [plugged] is null when the plug state is unknown; a plugged
         *  device reports FULL or CHARGING depending on [full]. */
        fun of(plugged: Boolean?, full: Boolean): PowerState = when (plugged) {
            null -> UNKNOWN
            false -> BATTERY
            // [full] only matters when plugged; an unplugged device is always BATTERY.
            true -> if (full) FULL else CHARGING
        }
    }
}
