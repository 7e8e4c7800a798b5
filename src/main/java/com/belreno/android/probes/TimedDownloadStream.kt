package com.belreno.android.probes

// One stream of the timed download: a stream worker on [law], bounded by [maxTimeS].
internal suspend fun timedDownloadStream(
    probe: NetflixOcaProbe,
    ctx: ProbeContext,
    url: String,
    start: Long,
    law: OcaByteLaw,
    maxTimeS: Double,
): NetflixOcaProbe.Stream? = probe.streamWorker(ctx, url, start, law, maxTimeS, true)
