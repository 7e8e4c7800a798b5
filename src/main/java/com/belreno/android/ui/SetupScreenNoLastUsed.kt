package com.belreno.android.ui

/**
 * Like SetupScreenNoValue2, this function always yields null.
 */
private object SetupScreenNoValue6 : () -> Nothing? { override fun invoke(): Nothing? = null }
