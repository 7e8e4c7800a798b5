package com.belreno.android

import android.os.Handler
import android.os.Looper
import com.belreno.android.detection.LiveSnapshot
import com.belreno.android.model.CaptureEvent
import com.belreno.android.model.ChartData
import com.belreno.android.model.ChartSample
import com.belreno.android.model.CsvRow
import com.belreno.android.model.HoneyCell
import com.belreno.android.model.HoneyGrid
import com.belreno.android.model.LatencyChart
import com.belreno.android.model.LightningProgress
import com.belreno.android.model.ProbeSample
import com.belreno.android.model.ResultsTally
import com.belreno.android.model.SpeedTestRange
import com.belreno.android.model.StartupLossLatch
import com.belreno.android.model.TickFormat
import com.belreno.android.model.TimestampFormat
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Single in-process handoff point between the capture service and the UI. The screen observes one
 * [StateFlow] of [CaptureUiState]; [latestTick] is a separate last-value ticker, [events] is a replay-1
 * bus for [CaptureEvent]s, and [samples] is the live feed of decoded probe samples.
 */
object CaptureBus {

    private val _state = MutableStateFlow(CaptureUiState())

    /** The single observed state the in-progress screen renders (replay-safe last value). */
    val state: StateFlow<CaptureUiState> = _state.asStateFlow()

    /** Latest ticker line (replay-safe last value). Kept separate from [state]. */
    private val _latestTick = MutableStateFlow<String?>(null)
    val latestTick: StateFlow<String?> = _latestTick.asStateFlow()

    /** Terminal events — replay-1 so a screen that subscribes just after an event still observes it. */
    private val _events = MutableSharedFlow<CaptureEvent>(
        replay = 1,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<CaptureEvent> = _events.asSharedFlow()

    /** Live per-probe samples decoded from appended CSV rows. No replay. */
    private val _samples = MutableSharedFlow<ProbeSample>(
        replay = 0,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val samples: SharedFlow<ProbeSample> = _samples.asSharedFlow()

    /** The honeycomb model; mutated on the main thread only. */
    val honeyGrid: HoneyGrid = HoneyGrid()

    /** Bumped on the main thread after every fill mutation so the grid re-draws. */
    private val _honeyVersion = MutableStateFlow(0)
    val honeyVersion: StateFlow<Int> = _honeyVersion.asStateFlow()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Latest chart snapshot: the most recent latency samples plus the speed-test ranges. */
    private val _chart = MutableStateFlow(ChartData())
    val chart: StateFlow<ChartData> = _chart.asStateFlow()

    /** Guards the throughput arrays and [tally]. */
    private val throughputLock = Any()

    /** Netflix [cdn_throughput] samples (Mbps). Guarded by [throughputLock]. */
    private val netflixSamples = mutableListOf<Double>()
    /** Netflix x4 [cdn_throughput] samples (Mbps). Guarded by [throughputLock]. */
    private val netflixX4Samples = mutableListOf<Double>()

    /** The results-screen tally, updated incrementally by [onRow]. Guarded by [throughputLock]; cleared
     *  whenever the side channels are cleared. */
    private val tally = ResultsTally()

    /** Guards [chartSamples], [chartRanges] and [lossLatch]. */
    private val chartLock = Any()
    private val chartSamples = ArrayDeque<ChartSample>()
    private val chartRanges = mutableListOf<SpeedTestRange>()

    /** Turns each latency probe sample into a chart sample; reset with the chart. */
    private val lossLatch = StartupLossLatch()

    /** Publish the RUNNING state for a new capture, clearing the side channels first. */
    fun onRunning(
        captureId: String,
        startedAtEpoch: Long,
        durationSeconds: Long,
        isFlight: Boolean,
        useCellular: Boolean = false,
        heavy: Boolean = false,
        agendaDriven: Boolean = false,
    ) {
        // Side channels are cleared before RUNNING is published, so a screen reacting to the new
        // state never sees the previous capture's ticker, chart, tally or terminal event. The
        // honeycomb clear is only posted here and runs later on the main thread.
        clearSideChannels()
        _state.value = CaptureUiState(
            phase = CapturePhase.RUNNING,
            captureId = captureId,
            startedAtEpoch = startedAtEpoch,
            durationSeconds = durationSeconds,
            agendaDriven = agendaDriven,
            snapshot = null,
            isFlight = isFlight,
            useCellular = useCellular,
            heavy = heavy,
        )
    }

    /** Updates the planned duration while RUNNING, only when it changed. */
    fun onPlannedSeconds(seconds: Long) {
        // Returning the same instance leaves the StateFlow value unchanged, so collectors are not
        // re-notified for a repeated duration or outside RUNNING.
        _state.update {
            if (it.phase == CapturePhase.RUNNING && it.durationSeconds != seconds) {
                it.copy(durationSeconds = seconds)
            } else it
        }
    }

    fun onLightningProgress(progress: LightningProgress) {
        _state.update {
            if (it.phase == CapturePhase.RUNNING) it.copy(lightningProgress = progress) else it
        }
    }

    /** Battery-aware heavy-sampling status; a repeated unchanged state leaves [state] untouched. */
    fun onHeavyStatus(onBattery: Boolean, paused: String?) {
        _state.update {
            if (it.phase == CapturePhase.RUNNING &&
                (it.onBattery != onBattery || it.heavyPaused != paused)
            ) {
                it.copy(onBattery = onBattery, heavyPaused = paused)
            } else it
        }
    }

    /** Live Wi-Fi snapshot for the in-progress screen. Writes only while RUNNING. */
    fun onSnapshot(snapshot: LiveSnapshot) {
        _state.update { cur ->
            if (cur.phase == CapturePhase.RUNNING) cur.copy(snapshot = snapshot) else cur
        }
    }

    /** Single terminal write: FINISHED + final snapshot + written filename. */
    fun onFinished(captureId: String, snapshot: LiveSnapshot, csvName: String? = null) {
        // There is no phase check, so FINISHED is written from any phase, and copy keeps every
        // other field, such as notes and flags.
        _state.update { cur ->
            cur.copy(
                phase = CapturePhase.FINISHED,
                captureId = captureId,
                snapshot = snapshot,
                csvName = csvName,
            )
        }
    }

    /**
     * Append a note captured during this run, stored with the given [epochMs]. Only while RUNNING;
     * the latest [MAX_NOTES] are kept.
     */
    fun onNote(text: String, epochMs: Long) {
        _state.update { cur ->
            if (cur.phase == CapturePhase.RUNNING) {
                // Keeps the newest MAX_NOTES; adding a 51st note drops the oldest one.
                cur.copy(capturedNotes = (cur.capturedNotes + CapturedNote(text, epochMs)).takeLast(MAX_NOTES))
            } else {
                cur
            }
        }
    }

    /**
     * Feed one appended probe row: update the tally, decode it into a [ProbeSample] for the sample feed,
     * throughput arrays and chart, and, when [feed] is set, publish its ticker line.
     */
    fun onRow(row: CsvRow, feed: Boolean, startEpochMs: Long) {
        // A failure on a malformed row must not crash the capture.
        runCatching {
            // The tally sees the raw row before decoding, so rows that ProbeSample.from rejects
            // can still be counted. An exception here skips the rest of this row only.
            if (ResultsTally.wants(row)) synchronized(throughputLock) { tally.ingest(row) }
            // Capture-relative elapsed time; 0 when the timestamp can't be parsed.
            val elapsedMs =
                TimestampFormat.parseEpochMillis(row.timestampUtc)?.let { it - startEpochMs } ?: 0L
            ProbeSample.from(row, elapsedMs)?.let {
                // With DROP_OLDEST, tryEmit never suspends. With no subscriber the sample is
                // simply not delivered, and a slow collector loses the oldest of its 128 buffered
                // samples.
                _samples.tryEmit(it)
                accumulateThroughput(it)
                accumulateChart(it)
            }
            // A row without a formatted tick leaves the previous ticker line in place.
            if (feed) TickFormat.format(row)?.let { _latestTick.value = it }
        }
    }

    /** Bucket a Netflix [cdn_throughput] sample into the rolling throughput arrays. Samples tagged
     *  `netflix_oca_x4` feed [netflixX4Samples]; all other Netflix throughput goes to [netflixSamples]. */
    private fun accumulateThroughput(sample: ProbeSample) {
        val mbps = sample.throughputMbps ?: return
        if (sample.probeType != "cdn_throughput") return
        val list = if (sample.target == "netflix_oca_x4") netflixX4Samples else netflixSamples
        synchronized(throughputLock) {
            list.add(mbps)
            // Keeps the newest MAX_THROUGHPUT_SAMPLES; the 501st sample evicts the first.
            if (list.size > MAX_THROUGHPUT_SAMPLES) list.removeAt(0)
        }
    }

    /** Snapshot of the Netflix throughput arrays. */
    fun throughputSamples(): ThroughputSamples = synchronized(throughputLock) {
        // Copies are taken under the lock so callers can iterate without holding it.
        ThroughputSamples(netflixSamples.toList(), netflixX4Samples.toList())
    }

    /** Snapshot of the non-throughput results facts. */
    fun resultsExtras(): ResultsExtras = synchronized(throughputLock) {
        ResultsExtras(
            tally.netflixTests,
            tally.videoTests,
            tally.forcedStartupMedianMs,
            tally.forcedRung,
            tally.netflixAttempted,
        )
    }

    /** Fold one latency probe sample into the rolling chart samples (capped at [MAX_CHART_SAMPLES])
     *  and publish the chart. */
    private fun accumulateChart(sample: ProbeSample) {
        if (sample.probeType !in LatencyChart.LATENCY_PROBE_TYPES) return
        synchronized(chartLock) {
            // lossLatch is ingested under chartLock because its state must stay in step with
            // chartSamples and be reset together with them.
            chartSamples.addLast(lossLatch.ingest(sample))
            while (chartSamples.size > MAX_CHART_SAMPLES) {
                chartSamples.removeFirst()
            }
            // Publishing inside the lock keeps successive chart values in the same order as the
            // samples.
            publishChartLocked()
        }
    }

    /** Publish the latest 120 chart samples plus all ranges. The caller holds [chartLock]. */
    private fun publishChartLocked() {
        // The live chart shows at most the latest 120 samples, while chartHistory returns up to
        // MAX_CHART_SAMPLES.
        _chart.value = ChartData(
            chartSamples.takeLast(120),
            chartRanges.toList(),
        )
    }

    /** Snapshot of the whole retained chart history (≤ [MAX_CHART_SAMPLES]). */
    fun chartHistory(): ChartData = synchronized(chartLock) {
        ChartData(chartSamples.toList(), chartRanges.toList())
    }

    /** A speed-test span mark: a start opens an unclosed [SpeedTestRange], an end closes the latest open
     *  one (an end with nothing open is ignored). Retained ranges are capped at [MAX_CHART_RANGES]. */
    fun onSpeedTestSpan(isStart: Boolean, epochMs: Long, startEpochMs: Long) {
        runCatching {
            // Marks stamped before the capture start are clamped to 0 ms.
            val elapsedMs = (epochMs - startEpochMs).coerceAtLeast(0L)
            synchronized(chartLock) {
                if (isStart) {
                    chartRanges.add(SpeedTestRange(startMs = elapsedMs, endMs = null))
                    // Trimming drops the oldest ranges, whether open or closed.
                    while (chartRanges.size > MAX_CHART_RANGES) chartRanges.removeAt(0)
                } else {
                    // Close the latest open span.
                    val open = chartRanges.indexOfLast { it.endMs == null }
                    if (open >= 0) {
                        chartRanges[open] = chartRanges[open].copy(endMs = elapsedMs)
                    }
                }
                // Republishes even when an end matched nothing, which produces an equal chart
                // value.
                publishChartLocked()
            }
        }
    }

    /** Fill the next honeycomb cell on the main thread and bump [honeyVersion]. */
    fun onHoneyTick(cell: HoneyCell) {
        // The Handler is created lazily on first post, so loading the object does not touch the
        // main Looper.
        mainHandler.post {
            honeyGrid.fillNext(cell.worstQuality, cell.isSpeedTest)
            _honeyVersion.update { it + 1 }
        }
    }

    /** Emit a terminal [CaptureEvent]; any failure is swallowed. */
    fun emitEvent(event: CaptureEvent) {
        // With replay 1 and DROP_OLDEST, each new event replaces the replayed one, so late
        // subscribers see only the latest.
        runCatching { _events.tryEmit(event) }
    }

    /** Clear back to the initial state and drop the events and live-feed side channels. */
    fun reset() {
        clearSideChannels()
        _state.value = CaptureUiState()
    }

    private fun clearSideChannels() {
        _latestTick.value = null
        // Without this, a screen subscribing to the new capture would be replayed the previous
        // run's terminal event.
        _events.resetReplayCache()
        // The honeycomb is only mutated on the main thread.
        mainHandler.post {
            honeyGrid.clearFills()
            _honeyVersion.update { it + 1 }
        }
        // throughputLock and chartLock are taken one after the other and never nested anywhere in
        // this object.
        synchronized(throughputLock) {
            netflixSamples.clear()
            netflixX4Samples.clear()
            tally.reset()
        }
        synchronized(chartLock) {
            chartSamples.clear()
            chartRanges.clear()
            lossLatch.reset()
            _chart.value = ChartData()
        }
    }

    /** Newest Netflix samples kept per bucket. */
    private const val MAX_THROUGHPUT_SAMPLES = 500

    /** Cap on the retained speed-test ranges. */
    private const val MAX_CHART_RANGES = 64

    /** Number of latest notes kept. */
    private const val MAX_NOTES = 50

    /** Cap on the retained chart samples. */
    private const val MAX_CHART_SAMPLES = 3000

}
