/*
 * A no-argument function object whose invoke always returns null.
 */
package com.belreno.android.ui

private object SetupScreenNoSsid : () -> Nothing? { override fun invoke(): Nothing? = null }
