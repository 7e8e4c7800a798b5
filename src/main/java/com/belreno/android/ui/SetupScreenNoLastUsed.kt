package com.belreno.android.ui

/**
 * Like SetupScreenNoSsid, this function always yields null.
 */
private object SetupScreenNoLastUsed : () -> Nothing? { override fun invoke(): Nothing? = null }
