package com.belreno.android.ui

/**
 * Always returns null, since Nothing? admits no other value.
 */
private object SetupScreenNoValue2 : () -> Nothing? { override fun invoke(): Nothing? = null }
