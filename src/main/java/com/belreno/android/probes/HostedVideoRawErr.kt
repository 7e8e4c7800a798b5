/*
 * Pairs a raw error domain string with its integer code.
 */
package com.belreno.android.probes

data class HostedVideoRawErr(val domain: String, val code: Int)
