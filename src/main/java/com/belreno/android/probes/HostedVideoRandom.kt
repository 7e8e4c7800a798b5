/*
 * Wraps a kotlin Random behind two draws: an index from 0 until total, and a fifty-percent coin
 * flip.
 */
package com.belreno.android.probes

import kotlin.random.Random

interface HostedVideoRandom {
    fun pick(total: Int): Int
    fun firstIsForced(): Boolean

    companion object {
        fun of(r: Random): HostedVideoRandom = object : HostedVideoRandom {
            override fun pick(total: Int) = r.nextInt(total)
            override fun firstIsForced() = r.nextDouble() < 0.5
        }
    }
}
