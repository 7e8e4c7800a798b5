/*
 * Three outcomes of ConnectivityGate.check(); a failed TCP probe gives NO_INTERNET.
 */
package com.belreno.android.data

internal enum class ConnectivityResult { INTERNET_REACHABLE, CAPTIVE_PORTAL, NO_INTERNET }
