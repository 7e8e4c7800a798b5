package com.belreno.android.data

/**
 * [ConnectivityDecision] — the outcome of the connectivity gate.
 */
enum class ConnectivityDecision { PROCEED, CELLULAR, NO_INTERNET, CAPTIVE_PORTAL }
