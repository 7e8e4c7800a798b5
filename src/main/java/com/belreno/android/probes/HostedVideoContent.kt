package com.belreno.android.probes

import kotlin.random.Random

/**
 * Per-measurement hosted-video content resolver. When more than one item of [pack] is
 * eligible for [ctx], every measurement draws a fresh pair from the persisted shuffle-bag
 * cycle ([HostedVideoCycle]); otherwise the first eligible item (or the pack's first item)
 * serves both phases.
 *
 * This class holds the injected RNG and the accessors of the persisted cycle.
 */
internal class HostedVideoContent(
    val pack: HostedVideoPack,
    val src: HostedVideoSource,
    val ctx: HostedVideoContext,
    /** Read/write the persisted, encoded cycle. */
    private val loadCycle: () -> String?,
    private val saveCycle: (String) -> Unit,
    private val rnd: HostedVideoRandom = HostedVideoRandom.of(Random.Default),
) {
    /** Only a pack with more than one eligible item rotates through the cycle. */
    private val rotates = pack.eligible(ctx).size > 1

    /** One measurement's pinned item with the pack and source it came from. */
    data class Pick(
        val item: HostedVideoItem,
        val pack: HostedVideoPack,
        val src: HostedVideoSource,
        /** Id of the item this pick replaced after a 404, if any. */
        val failed: String? = null,
    )

    /**
     * Resolve the FORCED pick and the second pick for a single measurement. A rotating pack
     * draws both from the persisted cycle and saves the advanced cycle when one is returned.
     */
    fun drawRun(): Pair<Pick, Pick> {
        if (!rotates) {
            // At most one eligible item: the same pick serves both phases.
            val only = pack.eligible(ctx).firstOrNull() ?: pack.items.first()
            val p = Pick(only, pack, src)
            return p to p
        }
        val (forced, abr, nextCycle) = HostedVideoCycle.drawRun(
            HostedVideoCycle.decode(loadCycle()), pack, ctx, rnd
        )
        if (nextCycle != null) saveCycle(nextCycle.encode())
        val forcedItem = pack.item(forced)!!
        val abrItem = pack.item(abr)!!
        return Pick(forcedItem, pack, src) to Pick(abrItem, pack, src)
    }

    /** Return a just-consumed item's shuffle-bag credit. */
    fun refund(p: Pick) {
        if (!rotates) return
        val refunded = HostedVideoCycle.decode(loadCycle())?.refund(p.item.id) ?: return
        saveCycle(refunded.encode())
    }

    /**
     * 404 fallback: if [masterNotFound] on a non-default pick, re-pin on the default item
     * and record the failed item's id.
     */
    fun rerunOn404(p: Pick, masterNotFound: Boolean): Pick? {
        if (!masterNotFound) return null
        if (p.src == HostedVideoSource.DEFAULT) return null
        if (p.item.id == HostedVideoPack.DEFAULT_ITEM.id) return null
        return Pick(HostedVideoPack.DEFAULT_ITEM, pack, HostedVideoSource.DEFAULT, failed = p.item.id)
    }

    /** Effective URL for (phase, resolved pick). */
    fun url(phase: HostedVideoPhase, p: Pick): String = HostedVideoLadder.url(p.item.id, phase, pack.fRung)

    /**
     * The per-run summary keys for (phase, pick). A null [p] falls back to this resolver's
     * source and pack.
     */
    fun summaryKeys(phase: HostedVideoPhase, p: Pick?): Map<String, String> = buildMap {
        val source = p?.src ?: src
        this["hv_src"] = source.token
        val pickPack = p?.pack ?: pack
        this["hv_pack"] = pickPack.pack
        this["hv_ctx"] = ctx.token
        this["hv_exp"] = pickPack.exp
        this["hv_f_s"] = pack.fS.toString()
        this["hv_a_s"] = pack.aS.toString()
        if (p != null) this["hv_content"] = p.item.id
        if (phase == HostedVideoPhase.FORCED) this["hv_rung"] = pack.fRung
        if (p?.failed != null) this["hv_404"] = p.failed
    }

    /** The extra sample keys a result logs for (phase, pick). */
    fun sampleKeys(phase: HostedVideoPhase, p: Pick): Map<String, String> = buildMap {
        this["hv_content"] = p.item.id
        if (phase == HostedVideoPhase.FORCED) this["hv_rung"] = pack.fRung
    }
}
