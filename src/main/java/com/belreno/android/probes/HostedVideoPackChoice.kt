package com.belreno.android.probes

/**
 * Picks the pack to use: the fresh server `hv` pack when it has an eligible item for the context, otherwise the cached
 * pack when it does, otherwise [HostedVideoPack.DEFAULT]. Never null.
 */
object HostedVideoPackChoice {
    private fun resolveUsable(context: HostedVideoContext, candidate: HostedVideoPack?): HostedVideoPack? =
        candidate?.takeIf { it.eligible(context).isNotEmpty() }

    fun resolve(
        fresh: HostedVideoPack?,
        ctx: HostedVideoContext,
        cached: () -> HostedVideoPack?,
    ): Pair<HostedVideoPack, HostedVideoSource> {
        resolveUsable(ctx, fresh)?.let { return it to HostedVideoSource.WHOAMI }
        // cached is only called when the fresh pack is null or has no eligible item for ctx, so
        // the cache read is skipped otherwise.
        resolveUsable(ctx, cached())?.let { return it to HostedVideoSource.CACHE }
        return HostedVideoPack.DEFAULT to HostedVideoSource.DEFAULT
    }
}
