package com.belreno.android.services

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import com.belreno.android.probes.HostedVideoDecomposition
import com.belreno.android.probes.HostedVideoErrChain
import com.belreno.android.probes.HostedVideoLadder
import com.belreno.android.probes.HostedVideoPhase
import com.belreno.android.probes.HostedVideoPhaseOutcome
import com.belreno.android.probes.HostedVideoRawErr
import com.belreno.android.probes.HostedVideoRenditionTrack
import com.belreno.android.probes.HostedVideoRequest
import com.belreno.android.probes.HostedVideoSlot
import com.belreno.android.probes.HostedVideoStallTracker
import com.belreno.android.probes.HostedVideoTimingCoverage

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.roundToInt

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.asCoroutineDispatcher

import org.chromium.net.CronetEngine
import org.chromium.net.NetworkException
import org.chromium.net.RequestFinishedInfo
import org.chromium.net.UrlResponseInfo

/**
 * Plays one HLS stream on Media3/ExoPlayer over Cronet, samples the player periodically,
 * and decomposes the Cronet request timeline of the phase.
 */
class HostedVideoRunner(private val context: Context) {

    private companion object {
        const val TAG = "HostedVideoRunner"
        const val SAMPLE_EVERY_MS = 2_000L
        const val POLL_MS = 250L
        const val MAX_RETIRED = 4
        const val MAX_SHUTDOWN_RETRIES = 3
        const val DRAIN_MS = 600L

        /**
         * These codes mark the video format as unsupported in the player error.
         */
        val CODEC_ERRORS = setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        )

        /** The server's HTTP answer to a request, wherever it sits in the cause chain. */
        fun responseError(error: Throwable): HttpDataSource.InvalidResponseCodeException? =
            HostedVideoErrChain.causes(error).firstNotNullOfOrNull {
                // The first HTTP response error found in the chain is used; later ones are
                // ignored.
                it as? HttpDataSource.InvalidResponseCodeException
            }

        fun httpStatus(error: Throwable): Int? = responseError(error)?.responseCode

        /** Peak bitrate, falling back to bitrate. */
        fun peakBps(f: Format): Int = if (f.peakBitrate > 0) f.peakBitrate else f.bitrate

        /** The failing step, from the first cause in the chain that names one. */
        fun errStep(error: Throwable): String? =
            HostedVideoErrChain.causes(error).firstNotNullOfOrNull { c ->
                when (c) {
                    is NetworkException -> HostedVideoDecomposition.cronetErrStep(
                        c.errorCode, c.cronetInternalErrorCode,
                    )
                    else -> HostedVideoErrChain.javaNetStep(c)
                }
            }

        /** A Cronet errno, from wherever in the chain it hid. */
        fun rawErr(error: Throwable): HostedVideoRawErr? {
            // Only the first NetworkException in the chain is used, reported under domain "net".
            for (cause in HostedVideoErrChain.causes(error)) {
                val net = cause as? NetworkException ?: continue
                return HostedVideoRawErr("net", net.cronetInternalErrorCode)
            }
            return null
        }

        /**
         * Rounds to one decimal: 2.345 becomes 23.45, then 23, then "2.3". Whole values print as
         * "2.0".
         */
        fun fmt1(x: Double): String = ((x * 10).roundToInt() / 10.0).toString()
    }

    /** Player version reported in results, from [HostedVideoSlot]. */
    val playerVersion: String = HostedVideoSlot.playerVersion("1.4.1")

    /** What one live phase asks for. */
    data class PhaseConfig(
        val phase: HostedVideoPhase,
        val url: String,
        /** How long to sample, in seconds. */
        val windowS: Double,
        /** When set, a 404 on the master is not retried. */
        val rerunsOn404: Boolean = false,
    )

    /** What one phase produced. */
    data class PhaseResult(
        val values: Map<String, String>,
        val startupMs: Int?,
        /** Set from the request decomposition once the phase is completed. */
        val medianSegMbps: Double?,
        val bytes: Long,
        val disabled: Boolean,
        val masterNotFound: Boolean,
        val skipped: String?,
        /** Wall-clock time the phase finished. */
        val endWallMs: Long,
    )

    // One HandlerThread owns the Player, the TrackSelector, and both AnalyticsListeners.
    // ExoPlayer must live on the thread that created it, and every callback
    // must be serialized against every controller call.
    private val thread = HandlerThread("hosted-video").apply { start() }
    private val handler = Handler(thread.looper)
    private val dispatcher = handler.asCoroutineDispatcher("hosted-video")

    // Engines whose shutdown failed are kept here and retried at the start of each later phase.
    private val retired = ArrayDeque<Retired>()

    private class Retired(val engine: CronetEngine, val executor: ExecutorService, var attempts: Int = 0)

    private val surfaceW = 1280
    private val surfaceH = 720

    /**
     * Load error policy that stops retrying when the master answers with a kill switch,
     * or with a 404 on a phase that reruns on 404.
     */
    private class NoRetryOnTerminalMaster(
        private val rerunsOn404: Boolean,
    ) : DefaultLoadErrorHandlingPolicy() {
        /**
         * Returning C.TIME_UNSET makes the load fail at once instead of being retried. Every other
         * error keeps the default retry delays.
         */
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            val uri = loadErrorInfo.loadEventInfo.uri.toString()
            val role = HostedVideoRequest.roleFor(uri)
            val http = responseError(loadErrorInfo.exception)
            val status = http?.responseCode
            val headers = http?.headerFields ?: emptyMap()
            if (HostedVideoPhaseOutcome.isMasterKillSwitch(role, status, headers) ||
                (rerunsOn404 && HostedVideoPhaseOutcome.isMasterNotFound(role, http?.responseCode))
            ) {
                return C.TIME_UNSET // no retry
            }
            return super.getRetryDelayMsFor(loadErrorInfo)
        }
    }

    /**
     * Drive one phase to completion on the player thread: play, sample every
     * [SAMPLE_EVERY_MS] while the window lasts, then finish, release and complete.
     */
    suspend fun runPhase(
        cfg: PhaseConfig,
        /** The run this phase belongs to, stamped on its samples. */
        runIdx: Int,
        /** Stop the phase once this many bytes have loaded. */
        byteBudget: Long,
        sample: (Map<String, String>) -> Unit,
        onPlay: (Long) -> Unit,
        onEnd: (endWallMs: Long, bytes: Long) -> Unit = { _, _ -> },
        /** Called once, when the first multivariant load completes. */
        onMasterLoaded: () -> Unit = {},
        /** Called once, at the first rendered frame or playback start, whichever comes first. */
        onStartup: () -> Unit = {},
        /** Called with the completed result after release. */
        onResult: (PhaseResult) -> Unit = {},
    ): PhaseResult = withContext(dispatcher) {
        // Retired engines are only touched on the player thread, here and from release, so the
        // plain ArrayDeque needs no lock.
        retryRetired()
        val session = PhaseSession(cfg, onMasterLoaded, onStartup)

        var finishedResult: PhaseResult? = null
        var complete: PhaseResult? = null
        var phaseError: Throwable? = null
        try {
            session.start()
            onPlay(session.playAt)
            // For example, a 30.0 s window ends 30 000 ms after playAt.
            val end = session.playAt + (cfg.windowS * 1000).toLong()
            var nextSampleAt = session.playAt + SAMPLE_EVERY_MS
            var seq = 0
            while (true) {
                val now = System.currentTimeMillis()
                // At most one sample per pass; a loop that fell behind catches up one tick per
                // pass. No sample is taken at or after the end. A 30 s window samples at 2, 4, …,
                // 28 s, which is 14 samples with seq 0 to 13.
                if (now >= nextSampleAt && now < end) {
                    sample(session.sampleValues(runIdx, seq++, now))
                    nextSampleAt += SAMPLE_EVERY_MS
                }
                // The budget is checked first, so it is reported as the early reason even when a
                // fatal error or kill switch is also present. Those two stop with no early reason
                // and are resolved by the outcome.
                val reason = when {
                    // Stop early once the byte budget is spent.
                    session.loadedBytes() >= byteBudget -> "budget"
                    session.outcome.fatal != null || session.outcome.disabled -> null
                    now >= end -> null
                    else -> {
                        // Sleep until the next sample or the end, but never more than POLL_MS, so
                        // the budget and fatal checks still run often. With 40 ms to the next
                        // sample it waits 40 ms. The floor of 1 keeps the wait positive when the
                        // loop has fallen behind a sample time.
                        delay(minOf(POLL_MS, maxOf(1, minOf(end, nextSampleAt) - now)))
                        continue
                    }
                }
                finishedResult = session.finish(runIdx, reason)
                break
            }
        } catch (e: Throwable) {
            phaseError = e
        }
        // onEnd fires even when the phase threw. If finish never ran, the current time stands in
        // for its end time.
        onEnd(finishedResult?.endWallMs ?: System.currentTimeMillis(), session.loadedBytes())
        // Release runs even when the phase failed or was cancelled; an engine that refuses
        // shutdown is retired and retried by a later phase.
        withContext(NonCancellable) {
            // NonCancellable lets release's delay and the engine shutdown run even after the
            // caller cancelled this coroutine.
            session.release()
            // Decomposition only runs when finish produced a result. If it throws, the unmerged
            // result is kept, and onResult gets whichever one survived.
            finishedResult?.let { finished ->
                complete = runCatching { session.complete(finished) }
                    .onFailure { Log.w(TAG, "decomposition failed", it) }
                    .getOrDefault(finished)
                    .also(onResult)
            }
        }
        // The original failure or cancellation is rethrown only after release, so player and
        // engine are always torn down first.
        phaseError?.let { throw it }
        // Without a thrown error the loop exits only through finish, so finishedResult is set here.
        complete ?: finishedResult!!
    }

    /** Quits the player thread; the scheduler calls it once its capture's phases are over. */
    fun quit() {
        thread.quitSafely()
    }

    /** Retry shutdown on anything that couldn't be released last time. Called at the
     *  start of each phase. */
    private fun retryRetired() {
        val iter = retired.iterator()
        while (iter.hasNext()) {
            val r = iter.next()
            // The executor is shut down only after the engine accepted shutdown, since the
            // engine's callbacks still run on it.
            runCatching { r.engine.shutdown() }.onSuccess {
                r.executor.shutdown()
                iter.remove()
            }.onFailure {
                r.attempts++
                // Give up after MAX_SHUTDOWN_RETRIES failed attempts.
                if (r.attempts >= MAX_SHUTDOWN_RETRIES) {
                    abandon(r, "still draining after ${r.attempts} retries")
                    iter.remove()
                }
            }
        }
    }

    /** Bounded to [MAX_RETIRED]; the oldest engine is abandoned when the list is full. */
    private fun retire(engine: CronetEngine, executor: ExecutorService) {
        retired.addLast(Retired(engine, executor))
        // Holds at most MAX_RETIRED entries; a fifth retirement abandons the oldest.
        while (retired.size > MAX_RETIRED) {
            abandon(retired.removeFirst(), "retired list full")
        }
    }

    private fun abandon(r: Retired, why: String) {
        Log.w(TAG, "abandoning a Cronet engine that refused shutdown ($why)")
        // shutdownNow stops the callback executor. The engine itself is left without a completed
        // shutdown.
        r.executor.shutdownNow()
    }

    /** Player, network and measurement state for one phase. */
    private inner class PhaseSession(
        private val cfg: PhaseConfig,
        private val onMasterLoaded: () -> Unit,
        private val onStartup: () -> Unit,
    ) {
        private var engine: CronetEngine? = null
        /**
         * Filled from netExecutor and read on the player thread, hence a concurrent queue.
         */
        private val cronetInfos = ConcurrentLinkedQueue<RequestFinishedInfo>()

        private var reader: ImageReader? = null
        private var player: ExoPlayer? = null
        // Runs Cronet's network and request-finished callbacks; shut down with the engine.
        private val netExecutor = Executors.newSingleThreadExecutor()

        // Wall-clock time the media source was prepared; the phase's time origin.
        var playAt = 0L
            private set

        // Latest values from the listener; samples read these rather than the periods list.
        var lastKbps: Int? = null
        var capKbps: Int? = null
        var dropped = 0
        var firstFrameAt: Long? = null
        var joinAt: Long? = null
        var masterLoaded = false

        /**
         * Concurrent because Cronet-side reads in complete may overlap player callbacks filling
         * this map.
         */
        private val loads = ConcurrentHashMap<String, Load>()
        private val stall = HostedVideoStallTracker()
        /**
         * periods and aheads are plain lists because the listener and the sampler both run on the
         * player thread.
         */
        private val periods = mutableListOf<HostedVideoRenditionTrack.Period>()
        private val aheads = mutableListOf<Double>()
        /**
         * No history is kept and no callback is registered; only the aggregate join time is read.
         */
        private val playbackStats = PlaybackStatsListener(false, null)
        val outcome = HostedVideoPhaseOutcome()

        /** Build the player and start playing. Called once per phase. */
        fun start() {
            // HTTP/2 only; QUIC disabled.
            val cronetEngine = CronetEngine.Builder(context).enableHttp2(true).enableQuic(false).build()
            engine = cronetEngine
            // Collect Cronet's per-request metrics for the decomposition.
            cronetEngine.addRequestFinishedListener(object : RequestFinishedInfo.Listener(netExecutor) {
                override fun onRequestFinished(info: RequestFinishedInfo) {
                    cronetInfos.add(info)
                }
            })

            val trackSelector = DefaultTrackSelector(context).apply {
                setParameters(
                    buildUponParameters()
                        // No viewport limit: the off-screen surface must not constrain rendition choice.
                        .setViewportSize(Int.MAX_VALUE, Int.MAX_VALUE, /* viewportOrientationMayChange= */ false)
                        // ABR is capped at 1920 px wide.
                        .apply {
                            // Only the ABR phase caps width, at 1920 px with height unlimited.
                            if (cfg.phase == HostedVideoPhase.ABR) {
                                setMaxVideoSize(
                                    HostedVideoLadder.ABR_MAX_WIDTH,
                                    Int.MAX_VALUE,
                                )
                            }
                        }
                )
            }

            // Off-screen surface for video output; a failure leaves the phase without one.
            reader = runCatching {
                ImageReader.newInstance(
                    surfaceW,
                    surfaceH,
                    ImageFormat.PRIVATE, // GPU-private; never read by the app
                    3,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE,
                ).also { r ->
                    r.setOnImageAvailableListener({ reader ->
                        runCatching { reader.acquireLatestImage()?.close() }
                    }, handler) }
            }.onFailure { Log.w(TAG, "no off-screen surface", it) }.getOrNull()

            // Building on the phase thread's looper delivers every player and analytics callback
            // on that one thread.
            val p = ExoPlayer.Builder(context)
                .setLooper(thread.looper)
                .setTrackSelector(trackSelector)
                .build()
                .also { it.addAnalyticsListener(listener); it.addAnalyticsListener(playbackStats) }
            player = p
            // Without an off-screen reader no surface is set, and frame counts are left out of
            // samples and results.
            reader?.surface?.let { p.setVideoSurface(it) }
            // Playback is muted.
            p.volume = 0f

            // Cronet's data source shares netExecutor with the request-finished listener.
            val source = HlsMediaSource.Factory(CronetDataSource.Factory(cronetEngine, netExecutor))
                .setLoadErrorHandlingPolicy(NoRetryOnTerminalMaster(cfg.rerunsOn404))
                .createMediaSource(MediaItem.fromUri(cfg.url))
            p.setMediaSource(source)
            // playAt is stamped after the source is set and before prepare. Every offset, startup
            // and decomposition time is relative to it.
            playAt = System.currentTimeMillis()

            p.prepare()
            p.playWhenReady = true
        }

        /** One merged [Load] per URL. */
        private fun load(li: LoadEventInfo): Load =
            loads.getOrPut(li.uri.toString()) {
                Load(HostedVideoRequest.roleFor(li.uri.toString()))
            }

        /** Feed the stall tracker from the player's state; called on playing and
         *  playback-state changes. */
        private fun observeStatus(now: Long) {
            val p = player ?: return
            stall.observe(
                when {
                    p.isPlaying -> HostedVideoStallTracker.Status.PLAYING
                    p.playbackState == Player.STATE_BUFFERING -> HostedVideoStallTracker.Status.WAITING
                    else -> HostedVideoStallTracker.Status.PAUSED
                },
                now,
            )
        }

        /** Every analytics callback for one phase runs on one HandlerThread. */
        private val listener = object : AnalyticsListener {

            /** First rendered frame; preferred over join as the startup moment. */
            override fun onRenderedFirstFrame(t: EventTime, output: Any, renderTimeMs: Long) {
                if (firstFrameAt == null) {
                    // Startup fires once, on whichever of first frame and join comes first.
                    if (joinAt == null) onStartup()
                    // System.currentTimeMillis() rather than renderTimeMs: renderTimeMs is on
                    // SystemClock.elapsedRealtime, a different base, and would make startup_ms
                    // nonsense.
                    firstFrameAt = System.currentTimeMillis()
                }
            }

            /** Join: playback actually started. */
            override fun onIsPlayingChanged(t: EventTime, isPlaying: Boolean) {
                val now = System.currentTimeMillis()
                if (isPlaying && joinAt == null) {
                    if (firstFrameAt == null) onStartup()
                    joinAt = now
                }
                observeStatus(now)
            }

            override fun onPlaybackStateChanged(t: EventTime, state: Int) = observeStatus(System.currentTimeMillis())

            // Per-callback counts, summed over the phase.
            override fun onDroppedVideoFrames(t: EventTime, droppedFrames: Int, elapsedMs: Long) {
                dropped += droppedFrames
            }

            /** Rendition changes with the decoder input format. */
            override fun onVideoInputFormatChanged(t: EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
                // A rendition with no known rate still opens a period, with a null rate, while
                // lastKbps keeps its previous value.
                val k = HostedVideoLadder.kbps(peakBps(format))
                // Recorded even when the rendition has no known rate.
                periods += HostedVideoRenditionTrack.Period(System.currentTimeMillis(), k)
                k?.let { lastKbps = it }
            }

            /** The served ladder's cap, from the video track groups. */
            override fun onTracksChanged(t: EventTime, tracks: Tracks) {
                val variants = tracks.groups.asSequence()
                    .filter { it.type == C.TRACK_TYPE_VIDEO }
                    .flatMap { group ->
                        (0 until group.length).map { i ->
                            val f = group.getTrackFormat(i)
                            HostedVideoLadder.Variant(
                                width = f.width.takeIf { it != Format.NO_VALUE },
                                peakBps = peakBps(f),
                            )
                        }
                    }
                    .toList()
                val cap = HostedVideoLadder.capKbps(variants)
                // A track change with no usable cap keeps the earlier cap.
                if (cap != null) capKbps = cap
            }

            override fun onLoadCompleted(t: EventTime, li: LoadEventInfo, md: MediaLoadData) {
                val load = load(li)
                // Bytes accumulate across every load of the same URL, including retries,
                // cancellations and errors.
                load.bytes += li.bytesLoaded
                load.completed = true
                // Media duration covered by this load, when known.
                if (md.mediaStartTimeMs != C.TIME_UNSET && md.mediaEndTimeMs != C.TIME_UNSET) {
                    // A later completed load of the same URL overwrites the duration.
                    load.durationS = (md.mediaEndTimeMs - md.mediaStartTimeMs) / 1000.0
                }
                // The multivariant callback fires only on the first completed master load.
                if (load.role == HostedVideoRequest.Role.MULTIVARIANT && !masterLoaded) {
                    masterLoaded = true
                    onMasterLoaded()
                }
            }

            override fun onLoadCanceled(t: EventTime, li: LoadEventInfo, md: MediaLoadData) {
                load(li).bytes += li.bytesLoaded
            }

            override fun onLoadError(t: EventTime, li: LoadEventInfo, md: MediaLoadData, error: IOException, wasCanceled: Boolean) {
                val load = load(li)
                load.bytes += li.bytesLoaded
                load.errored = true
                val http = responseError(error)
                // Reported under the failing load's role.
                outcome.loadError(
                    role = load.role,
                    httpStatus = http?.responseCode,
                    headers = http?.headerFields ?: emptyMap(),
                    step = errStep(error),
                    raw = rawErr(error)
                )
            }

            override fun onPlayerError(t: EventTime, error: PlaybackException) {
                outcome.playerError(
                    httpStatus = httpStatus(error),
                    step = errStep(error),
                    codec = error.errorCode in CODEC_ERRORS,
                    raw = rawErr(error) ?: HostedVideoRawErr("media3", error.errorCode)
                )
            }
        }

        /** Bytes loaded so far this phase, summed over all loads. */
        fun loadedBytes(): Long = loads.values.sumOf { it.bytes }

        /** Rendered + dropped + skipped output buffers from the video decoder counters;
         *  null without a player or video decoder. */
        private fun totalFrames(): Int? {
            // ensureUpdated makes the decoder counters current before they are read.
            val counters = player?.videoDecoderCounters ?: return null
            counters.ensureUpdated()
            return counters.renderedOutputBufferCount + counters.droppedBufferCount +
                counters.skippedOutputBufferCount
        }

        /** One sample tick. */
        fun sampleValues(runIdx: Int, seq: Int, now: Long): Map<String, String> {
            val p = player
            return buildMap {
                put("phase", cfg.phase.token)
                put("hv_run_idx", runIdx.toString())
                put("seq", seq.toString())
                put("t_offset_s", fmt1((now - playAt) / 1000.0))
                // No buffer reading while idle, since positions are then meaningless.
                if (p != null && p.playbackState != Player.STATE_IDLE) {
                    // Seconds buffered past the playhead, clamped at zero. For example, 12 500 ms
                    // buffered against 4 000 ms played gives 8.5.
                    val ahead = (p.bufferedPosition - p.currentPosition).coerceAtLeast(0L) / 1000.0
                    aheads += ahead
                    put("buffer_ahead_s", fmt1(ahead))
                }
                lastKbps?.let { put("rendition_kbps", it.toString()) }
                put("stalled", if (stall.stalled(now)) "1" else "0")
                // Cumulative stall count so far.
                put("stall_count", stall.totals(now).first.toString())
                // Frame counts only when rendering to a surface.
                if (reader != null) {
                    put("dropped_frames", dropped.toString())
                    totalFrames()?.let { put("total_frames", it.toString()) }
                }
                put("bytes", loadedBytes().toString())
            }
        }

        /** Pause playback and build the phase's result values. */
        fun finish(runIdx: Int, early: String?): PhaseResult {
            val now = System.currentTimeMillis()
            val totals = stall.totals(now)
            // Frame counters are read before pausing.
            val frames = totalFrames()
            player?.pause()

            // Startup prefers first frame, falls back to join, and is measured from playAt. A
            // frame 1 850 ms after playAt gives 1850; a negative value is dropped.
            val startup = (firstFrameAt ?: joinAt)?.let { (it - playAt).toInt() }?.takeIf { it >= 0 }
            var skipped: String? = null

            return PhaseResult(
                values = buildMap {
                    put("phase", cfg.phase.token)
                    put("hv_run_idx", runIdx.toString())

                    put("codec", "h264")
                    put("player", "exoplayer")
                    put("player_version", playerVersion)
                    put("metrics_src", "media3")
                    put("elapsed_ms", (now - playAt).toString())
                    startup?.let { put("startup_ms", it.toString()) }
                    // Join time relative to the phase origin.
                    joinAt?.let { (it - playAt).takeIf { ms -> ms >= 0 }?.let { ms -> put("play_start_ms", ms.toString()) } }
                    // Media3's own mean join time, for comparison.
                    playbackStats.playbackStats?.meanJoinTimeMs?.takeIf { it != C.TIME_UNSET && it > 0 }
                        ?.let { put("startup_player_ms", it.toString()) }
                    // Which timestamp startup_ms came from.
                    (firstFrameAt ?: joinAt)?.let { put("startup_src", if (firstFrameAt != null) "first_frame" else "join") }
                    put("render", if (reader != null) "surface" else "none")
                    if (reader != null) put("tile_px", "${surfaceW}x${surfaceH}")

                    put("stall_count", totals.first.toString())
                    put("stall_ms", totals.second.toString())

                    // Median of the sampled buffer-ahead values.
                    HostedVideoDecomposition.median(aheads)?.let { put("buffer_ahead_s", fmt1(it)) }

                    if (reader != null) {
                        put("dropped_frames", dropped.toString())
                        frames?.let { put("total_frames", it.toString()) }
                    }

                    if (cfg.phase == HostedVideoPhase.FORCED) {
                        // A forced phase has a single rendition.
                        lastKbps?.let { put("rendition_kbps", it.toString()) }
                    } else {
                        val track = HostedVideoRenditionTrack.summarize(periods, capKbps, playAt)
                        track.lastKbps?.let { put("rendition_kbps", it.toString()) }
                        put("switch_count", track.switches.toString())
                        track.timeToTopMs?.let { put("time_to_top_sustainable_ms", it.toString()) }
                    }

                    put("error_log_n", outcome.errorLog.toString())

                    put("verdict_calibrated", "false")

                    val (skip, err, raw) = outcome.resolve(early, startup)
                    skipped = skip
                    skip?.let { put("skipped", it) }
                    err?.let { put("err", it) }
                    // The error domain and code are reported only together with an error.
                    if (err != null && raw != null) {
                        put("err_domain", raw.domain)
                        put("err_code", raw.code.toString())
                    }
                },
                startupMs = startup,
                medianSegMbps = null,
                bytes = loadedBytes(),
                disabled = outcome.disabled,
                masterNotFound = outcome.masterNotFound,
                skipped = skipped,
                endWallMs = now,
            )
        }

        /**
         * Release the player and surface, let queued callbacks drain, then shut down the
         * Cronet engine. An engine that refuses shutdown is retired for a later retry.
         */
        suspend fun release() {
            // Order matters: the player goes first so no new loads start, then the surface, then
            // the drain, then the engine.
            runCatching { player?.release() }
            player = null
            runCatching { reader?.close() }
            // Let callbacks already queued drain before engine shutdown.
            delay(DRAIN_MS)
            // A second call, or a session whose engine was never built, stops here.
            val cronetEngine = engine ?: return
            engine = null
            runCatching { cronetEngine.shutdown() }
                .onSuccess { netExecutor.shutdown() }
                .onFailure { retire(cronetEngine, netExecutor) }
        }

        /** Merge the Cronet request decomposition into a finished phase result. */
        fun complete(f: PhaseResult): PhaseResult {
            val requests = buildRequests()
            val d = HostedVideoDecomposition.compute(requests, playAt, f.endWallMs, f.startupMs)
            // Player-counted and Cronet-counted bytes can differ; the larger one is reported.
            val bytes = maxOf(loadedBytes(), d.bytes)
            return f.copy(
                values = buildMap {
                    // Decomposition values go in first, so phase values win on a shared key. bytes
                    // is then overwritten with the larger total.
                    putAll(d.values)
                    putAll(f.values)
                    put("bytes", bytes.toString())
                    put("bad_timing_n", d.badTiming.toString())
                    put(
                        "missing_timing_n",
                        HostedVideoTimingCoverage.missing(
                            reportedUrls = loads.keys,
                            // Loads that errored without completing.
                            failedUrls = loads.filterValues { it.errored && !it.completed }.keys,
                            // Both the requested and the final URL of a timed request count.
                            timedUrls = cronetInfos.filter { it.metrics.requestStart != null }
                                .flatMap { info ->
                                    listOfNotNull(info.url, info.responseInfo?.url)
                                },
                        ).toString(),
                    )
                },
                medianSegMbps = d.medianSegMbps,
                bytes = bytes,
            )
        }

        /**
         * Delivered means a 2xx status and at least one received byte.
         */
        private fun delivered(info: RequestFinishedInfo): Boolean =
            info.responseInfo?.httpStatusCode in 200..299 && (info.metrics.receivedByteCount ?: 0L) > 0

        private fun buildRequests(): List<HostedVideoRequest> {
            val acceptedByUrl = LinkedHashMap<String, RequestFinishedInfo>()
            // Requests Cronet never timed sort last, so a timed attempt for the same URL is
            // considered first.
            for (info in cronetInfos.sortedBy { it.metrics.requestStart?.time ?: Long.MAX_VALUE }) {
                val accepted = acceptedByUrl[info.url]
                // Keep the earliest request per URL unless it delivered nothing and a later one
                // did. For example, a 503 followed by a 200 keeps the 200, and two 200s keep the
                // first.
                if (accepted != null) {
                    if (delivered(accepted)) continue
                    if (!delivered(info)) continue
                }
                acceptedByUrl[info.url] = info
            }

            return acceptedByUrl.values.map { info ->
                val m = info.metrics
                val resp = info.responseInfo
                // Player loads are matched by the requested URL first, then by the final URL after
                // redirects.
                val l = loads[info.url] ?: resp?.url?.let { loads[it] }
                val cronetBytes = m.receivedByteCount ?: 0L
                val delivered = resp != null && resp.httpStatusCode in 200..299
                val cache = headerValue(resp, "x-hv-cache")

                HostedVideoRequest(
                    role = HostedVideoRequest.roleFor(info.url),
                    url = info.url,
                    dnsStart = m.dnsStart?.time,
                    dnsEnd = m.dnsEnd?.time,
                    connectStart = m.connectStart?.time,
                    connectEnd = m.connectEnd?.time,
                    tlsStart = m.sslStart?.time,
                    tlsEnd = m.sslEnd?.time,
                    sendStart = m.sendingStart?.time,
                    responseStart = m.responseStart?.time,
                    responseEnd = m.requestEnd?.time,
                    hasTiming = m.requestStart != null,
                    failed = (l?.completed != true) && (l != null || !(delivered && cronetBytes > 0) || info.finishedReason == RequestFinishedInfo.FAILED),
                    // Cronet's report of whether the socket was reused.
                    reused = m.socketReused,
                    bodyBytes = maxOf(l?.bytes ?: 0L, cronetBytes),
                    proto = resp?.negotiatedProtocol,
                    cacheHeader = cache,
                    coloHeader = headerValue(resp, "x-hv-colo"),
                    segmentDurationS = l?.durationS,
                )
            }
        }

        /** Case-insensitive header lookup. */
        private fun headerValue(resp: UrlResponseInfo?, name: String): String? =
            resp?.allHeaders.orEmpty().entries.firstOrNull { (k, _) -> k.equals(name, true) }?.value?.firstOrNull()

        /** Per-URL load state accumulated from ExoPlayer's load callbacks. */
        private inner class Load(val role: HostedVideoRequest.Role) {
            var bytes = 0L
            var errored = false
            var completed = false
            var durationS: Double? = null
        }

    }

}
