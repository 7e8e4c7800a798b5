package com.belreno.android.services

import android.content.Context
import android.content.SharedPreferences
import com.belreno.android.probes.HostedVideoPack
import com.belreno.android.probes.SpeedInstallId
import java.security.SecureRandom

/**
 * What a capture keeps for the next one: the last `/whoami` switches (speed A/B, hosted-video
 * kill switch) with the time they were seen, the last good hosted-video pack, the hosted-video
 * shuffle-bag cycle and the speed-test install id.
 */
object SpeedTestPrefs {
    private const val FILE = "wm_speedtest"
    private const val KEY_AB = "speedtest_ab"
    private const val KEY_AB_AT = "speedtest_ab_at"
    private const val KEY_HV_DISABLED = "hv_disabled"
    private const val KEY_HV_DISABLED_AT = "hv_disabled_at"
    private const val KEY_HV_PACK = "hv_pack"
    private const val KEY_HV_CYCLE = "hv_cycle"
    private const val KEY_INSTALL_ID = "install_id"

    private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The cached speed A/B switch and when it was stored (epoch ms); (null, null) when none. */
    fun cachedAb(ctx: Context): Pair<Boolean?, Long?> = cached(prefs(ctx), KEY_AB, KEY_AB_AT)

    /** Stores the speed A/B switch seen at [atMs] (epoch ms). */
    fun storeAb(
        ctx: Context,
        enabled: Boolean,
        atMs: Long,
    ) = prefs(ctx).edit().putBoolean(KEY_AB, enabled).putLong(KEY_AB_AT, atMs).apply()

    /** The cached hosted-video kill switch and when it was stored (epoch ms); (null, null) when none. */
    fun cachedHvDisabled(ctx: Context): Pair<Boolean?, Long?> = cached(prefs(ctx), KEY_HV_DISABLED, KEY_HV_DISABLED_AT)

    /** Stores the hosted-video kill switch seen at [atMs] (epoch ms). */
    fun storeHvDisabled(
        ctx: Context,
        disabled: Boolean,
        atMs: Long,
    ) = prefs(ctx).edit().putBoolean(KEY_HV_DISABLED, disabled).putLong(KEY_HV_DISABLED_AT, atMs).apply()

    /** The last good hosted-video pack, or null when none was stored or it no longer parses. */
    fun cachedHvPack(ctx: Context): HostedVideoPack? = HostedVideoPack.fromStored(prefs(ctx).getString(KEY_HV_PACK, null))

    /** Stores [pack] as the last good hosted-video pack. */
    fun storeHvPack(
        ctx: Context,
        pack: HostedVideoPack,
    ) = prefs(ctx).edit().putString(KEY_HV_PACK, pack.toStored()).apply()

    /** The stored hosted-video cycle, or null before the first run. */
    fun hvCycle(ctx: Context): String? = prefs(ctx).getString(KEY_HV_CYCLE, null)

    /** Stores the hosted-video cycle. */
    fun storeHvCycle(
        ctx: Context,
        cycle: String,
    ) = prefs(ctx).edit().putString(KEY_HV_CYCLE, cycle).apply()

    /** This install's speed-test id, made once from 16 random bytes and kept; an invalid stored id is replaced. */
    @Synchronized
    fun installId(ctx: Context): String {
        val p = prefs(ctx)
        p.getString(KEY_INSTALL_ID, null)?.takeIf(SpeedInstallId::isValid)?.let { return it }
        val id = SpeedInstallId.fromBytes(ByteArray(16).also(SecureRandom()::nextBytes))
        p.edit().putString(KEY_INSTALL_ID, id).apply()
        return id
    }

    // A value counts only together with its time stamp.
    private fun cached(
        p: SharedPreferences,
        key: String,
        atKey: String,
    ): Pair<Boolean?, Long?> =
        if (p.contains(key) && p.contains(atKey)) p.getBoolean(key, false) to p.getLong(atKey, 0L) else null to null
}
