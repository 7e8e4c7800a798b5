/*
 * Fixed set of screens; declaration order sets each entry's ordinal.
 */
package com.belreno.android.ui

enum class Screen { SETUP, RUNNING, CELEBRATION, RESULTS, HISTORY, DETAIL }
