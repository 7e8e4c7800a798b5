package com.belreno.android.services

import android.util.Log
import com.belreno.android.detection.LiveState
import com.belreno.android.model.CaptureEvent
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.CaptureSchedule
import com.belreno.android.model.CsvRow
import com.belreno.android.model.HeavyExtras
import com.belreno.android.model.LightningProgress
import com.belreno.android.model.MarkerKind
import com.belreno.android.model.WaveBudget
import com.belreno.android.probes.CachedOcaDiscovery
import com.belreno.android.probes.ContinuousProbe
import com.belreno.android.probes.DirectionalProbe
import com.belreno.android.probes.DnsTimingProbe
import com.belreno.android.probes.HostedVideoContent
import com.belreno.android.probes.HostedVideoContext
import com.belreno.android.probes.HostedVideoPack
import com.belreno.android.probes.HostedVideoSource
import com.belreno.android.probes.HttpHeadProbe
import com.belreno.android.probes.OcaDiscovery
import com.belreno.android.probes.PingProbe
import com.belreno.android.probes.Preflight
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.SpeedArm
import com.belreno.android.probes.SpeedArmPlan
import com.belreno.android.probes.SpeedBackendTracker
import com.belreno.android.probes.SpeedTestSlots
import com.belreno.android.probes.TcpConnectProbe
import com.belreno.android.probes.ThroughputProbe
import com.belreno.android.probes.WifiSignalSource
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CaptureScheduler(
    private val mode: CaptureMode,
    private val noLimit: Boolean = false,
    private val captureId: String,
    private val appVersion: String,
    private val platform: String,
    internal val gateway: String?,
    internal val wifiSource: WifiSignalSource?,
    /** Closest-OCA discovery. Null means no cached discovery is built. */
    private val ocaDiscovery: OcaDiscovery?,
    private val log: (row: CsvRow) -> Unit,
    private val state: LiveState,
    private val markers: MarkerSink,
    private val budget: WaveBudget = WaveBudget(),
    /** Optional mirror of every written row. Null changes nothing. */
    private val rowSink: ((CsvRow, Boolean) -> Unit)? = null,
    /** Optional capture event sink. Null changes nothing. */
    private val eventSink: ((CaptureEvent) -> Unit)? = null,
    /** Optional phase-span sink. Null changes nothing. */
    private val spanSink: ((Boolean, Long) -> Unit)? = null,
    /** Sent as the `X-HMW-Install` header on worker calls; null omits the header. */
    private val installId: String? = null,
    private val armPlan: suspend () -> SpeedArmPlan = { SpeedArmPlan() },
    private val ocaArmStart: Int = 1,
    private val ocaX4Enabled: Boolean = true,
    private val isFlight: Boolean = false,
    private val heavy: Boolean = false,
    private val heavyPause: () -> String? = { null },
    private val hostedVideo: HostedVideoRunner? = null,
    private val hostedVideoKill: suspend () -> Boolean = { false },
    private val hostedVideoContent: (HostedVideoContext) -> HostedVideoContent = { ctx ->
        HostedVideoContent(HostedVideoPack.DEFAULT, HostedVideoSource.DEFAULT, ctx, { null }, {})
    },
    private val plannedSink: ((plannedEndMs: Long) -> Unit)? = null,
    private val progressSink: ((LightningProgress) -> Unit)? = null,
) {

    interface MarkerSink {
        fun deliver(kind: MarkerKind, suffix: String, body: String)
    }

    @Volatile
    internal var agendaStopReason: String? = null
    private var heartbeatZeroSent = false
    @Volatile
    var heavyCapped: Boolean = false
        private set
    private var heavyTestStarted = false
    private var hostedVideoDisabled = false
    private var hostedVideoRuns = 0
    private var lastBulkReturnS: Double? = null
    private var lastMainRttMs: Double? = null
    private var lastUploadUntrusted = false
    private var lastVideoReturnS: Double? = null
    private var lightningProgress: LightningProgress? = null
    private var ocaSlotK = 0
    private var ocaTestId = 0
    // Volatile so the ping loop sees a planned end written from another thread.
    @Volatile
    internal var plannedEnd = false
    @Volatile
    var plannedEndReason: String? = null
        internal set
    private var preflight: Preflight.Result? = null
    private var speedTestWaveNum = 0
    private var startNanos = 0L
    @Volatile
    var totalDataBytes: Long = 0L
        private set

    private val slots = SpeedTestSlots()
    // Null when no OcaDiscovery was supplied.
    private val cachedOcaDiscovery = ocaDiscovery?.let(::CachedOcaDiscovery)
    private val heavyExtras = HeavyExtras()
    // This is null unless heavy is set, whatever note the extras hold.
    val heavyExtrasNote: String? get() = if (heavy) heavyExtras.note else null
    // Built once on first use; a failing content provider falls back to the compiled default.
    private val hostedVideoLatched: HostedVideoContent by lazy(LazyThreadSafetyMode.NONE) {
        val context = HostedVideoContext.of(isFlight)
        runCatching { hostedVideoContent(context) }.getOrElse { e ->
            Log.w(TAG, "hv: content provider failed; compiled default", e)
            HostedVideoContent(HostedVideoPack.DEFAULT, HostedVideoSource.DEFAULT, context, { null }, {})
        }
    }
    // The progress strip is on only for agenda-driven modes that were given a progress sink.
    private val stripOn = mode.isAgendaDriven() && progressSink != null
    private val workerHeaders: Map<String, String> =
        installId?.let { mapOf("X-HMW-Install" to it) } ?: emptyMap()
    private val workerTcpProbe = workerProbe("https://tcp.worker.example", SpeedArm.TCP)
    private val workerQuicProbe = workerProbe("https://quic.worker.example", SpeedArm.QUIC)
    private val cfFallbackProbe = ThroughputProbe(path = "main", backend = "cloudflare")
    private val backendTracker = SpeedBackendTracker()
    private val preflightProbe = Preflight(headers = workerHeaders)
    private val akamaiProbe = ThroughputProbe(
        "akamai", "https://dash.akamaized.net/akamai/dlm/100MB.bin", null, "akamai",
    )
    private val throughputState = mutableMapOf<String, ThroughputProbe.SizeState>()

    suspend fun run(ctx: ProbeContext): String {
        // This is a monotonic start point, unaffected by wall-clock changes.
        startNanos = ctx.clock.monotonicNanos()
        // Outer stop: the agenda watchdog, the mode's own duration, or the global cap unless unlimited.
        val limit = when {
            // Checked first, so agenda-driven modes always get the 150 s watchdog, even when
            // noLimit is set or the mode has its own duration.
            mode.isAgendaDriven() -> 150_000L to "watchdog"
            // A set duration outranks noLimit. For example, durationSeconds = 30 stops the capture
            // after 30_000 ms.
            mode.durationSeconds > 0L -> mode.durationSeconds * 1000L to "duration"
            // noLimit only removes the 24 h cap (86_400_000 ms). A mode with neither an agenda nor
            // a duration then runs until cancelled from outside.
            noLimit -> null
            else -> 86_400_000L to "max_duration"
        }
        // runProbes always yields a String, so null here can only mean the timeout fired, and the
        // reason for that limit is returned instead.
        return coroutineScope {
            if (limit == null) runProbes(ctx)
            else withTimeoutOrNull(limit.first) { runProbes(ctx) } ?: limit.second
        }
    }

    // runDiagnosticLoop never returns on its own, so joinAll only completes once this scope is
    // cancelled, for example by the timeout in run.
    internal suspend fun runProbes(ctx: ProbeContext): String = coroutineScope {
        // With no gateway there is no ping loop; listOfNotNull drops it.
        val loops = listOfNotNull(
            gateway?.let { gw -> launch { runGatewayPing(ctx, gw) } },
            launch { runDirectional(ctx) },
            launch { runDiagnosticLoop(ctx) },
        )
        loops.joinAll()
        // A planned end outranks an agenda stop; "done" is used only when neither was set.
        plannedEndReason ?: agendaStopReason ?: "done"
    }

    internal suspend fun runContinuous(ctx: ProbeContext, probe: ContinuousProbe) {
        probe.rows(ctx).collect { row -> log(row) }
    }

    internal suspend fun runGatewayPing(ctx: ProbeContext, gw: String) {
        var pings = 0
        var losses = 0
        var stopped = false
        // The stop flag is set after a row is logged, and takeWhile checks it on the next row. So
        // the row that first sees plannedEnd is still logged, and the one after it is dropped and
        // ends collection.
        PingProbe(listOf(gw)).rows(ctx)
            .takeWhile { !stopped }
            .collect { row ->
                log(row)
                pings++
                if (row.status == "timeout") losses++
                stopped = plannedEnd
            }
    }

    internal suspend fun runDirectional(ctx: ProbeContext) {
        DirectionalProbe().rows(ctx).collect { row -> log(row) }
    }

    // Runs the TCP / HTTP HEAD / DNS diagnostics once per TCP cadence, forever.
    internal suspend fun runDiagnosticLoop(ctx: ProbeContext) {
        val tcpProbe = TcpConnectProbe()
        val headProbe = HttpHeadProbe()
        val dnsProbe = DnsTimingProbe()
        var round = 0
        while (true) {
            // The delay comes first, so the first round starts one TCP cadence after the loop
            // begins.
            delay(CaptureSchedule.Cadence.TCP)
            // This waits for all three probes before the next delay, so rounds never overlap. A
            // slow probe stretches the period to the cadence plus the slowest probe.
            coroutineScope {
                launch { tcpProbe.rows(ctx).collect { row -> log(row) } }
                launch { headProbe.rows(ctx).collect { row -> log(row) } }
                launch { dnsProbe.rows(ctx).collect { row -> log(row) } }
            }
            round++
        }
    }

    private companion object {
        const val TAG = "CaptureScheduler"
    }
}
