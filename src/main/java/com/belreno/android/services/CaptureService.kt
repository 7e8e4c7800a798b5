/*
 * Runs one network-measurement capture as a foreground service, from the start intent through to a
 * finished CSV, its meta.json sidecar and the start and end markers. onStartCommand parses the
 * intent's extras into a config, holds a timed wake lock and requests a network; the first
 * onAvailable builds the clock, logger, probe context, live ticker and CaptureScheduler, then
 * launches the capture job. Network-callback and heavy-mode power handlers keep volatile link and
 * power flags that the ticker, the scheduler lambdas and the meta writer read. Every stop path
 * cancels that job and ends in finishCapture, and onDestroy releases what is left.
 */
package com.belreno.android.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import com.belreno.android.CaptureBus
import com.belreno.android.MainActivity
import com.belreno.android.R
import com.belreno.android.data.AirlineAssets
import com.belreno.android.data.CaptureHistoryStore
import com.belreno.android.detection.LiveSnapshot
import com.belreno.android.detection.LiveState
import com.belreno.android.detection.NoInternetEdge
import com.belreno.android.detection.honeycombColor
import com.belreno.android.model.CaptureConfig
import com.belreno.android.model.CaptureEvent
import com.belreno.android.model.CaptureId
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.CaptureSchedule
import com.belreno.android.model.CaptureSummary
import com.belreno.android.model.FlightDetector
import com.belreno.android.model.HeavyExtras
import com.belreno.android.model.HoneyCell
import com.belreno.android.model.MarkerKind
import com.belreno.android.model.MarkerPayloads
import com.belreno.android.model.MetaJson
import com.belreno.android.model.PowerState
import com.belreno.android.model.PrivacyMode
import com.belreno.android.model.TimestampFormat
import com.belreno.android.probes.HostedVideoContent
import com.belreno.android.probes.HostedVideoPack
import com.belreno.android.probes.HostedVideoPackChoice
import com.belreno.android.probes.OcaArms
import com.belreno.android.probes.PermissionState
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.RowBuilders
import com.belreno.android.probes.SpeedArmPlan

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import kotlin.random.Random

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("LongMethod") // Foreground service lifecycle in one place.
class CaptureService : Service() {
    /**
     * A SupervisorJob, so one failing child (ticker, egress lookup, marker delivery) does not
     * cancel its siblings; cancelling the scope in onDestroy ends them all.
     */
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * Non-null from the first onNetworkAvailable onward; several handlers use it as the "a capture
     * has started" flag, and finishCapture returns early while it is null.
     */
    internal var captureJob: Job? = null
    private var tickerJob: Job? = null
    private var logger: CsvFileLogger? = null
    private lateinit var markerUploader: MarkerUploader
    /**
     * Guards against a second start intent: once set, further starts return START_STICKY without
     * parsing a new config.
     */
    private var started = false

    internal lateinit var config: CaptureConfig
    private var cronet: CronetHttpEngine? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var provider: NetworkProvider? = null
    /**
     * Created in onNetworkAvailable, so finishCapture and logNote only touch it after their guards
     * on captureJob and scheduler.
     */
    private lateinit var clock: AndroidMonotonicClock
    private lateinit var outbox: MarkerOutbox
    private var wakeLock: PowerManager.WakeLock? = null
    private var wakeRenewJob: Job? = null

    private var captureId: String = ""
    private var csvFile: File? = null
    private var startInstant: Instant? = null
    private lateinit var liveState: LiveState
    private var egressJob: Job? = null

    @Volatile
    internal var stopReason: String? = null

    @Volatile
    private var metered = false

    @Volatile
    private var validated = false

    @Volatile
    private var observedInterface = "unknown"
    /**
     * Refreshed by the link-properties callback; writeMetaJson reads it for the private DNS mode.
     */
    private var linkProps: LinkProperties? = null

    @Volatile
    private var networkChanges = 0
    private lateinit var uploadConfig: UploadConfig

    /**
     * Both are touched only by the snapshot ticker; lastHoneyUpdateNanos stays null until the
     * first tick that sees representative updates, so no honeycomb tile is published before then.
     */
    private var lastHoneyRepresentativeUpdates = 0L
    private var lastHoneyUpdateNanos: Long? = null

    // Link state fed by the network callback: the live Wi-Fi flag and the SSID-change auto-stop.
    @Volatile
    private var wifiConnectedNow = true

    @Volatile
    private var prevSsid: String? = null

    // No-internet edge and the capped warning list shown on the live snapshot.
    private val warnings = mutableListOf<String>()
    /**
     * Its update result is handled by the ticker as an edge: true raises the warning, false clears
     * it.
     */
    private val noInternetEdge = NoInternetEdge()

    // Heavy-mode power watch state.
    @Volatile
    private var onBattery = false
    /**
     * Both are kept only after a successful registration, so onDestroy unregisters only what was
     * actually registered.
     */
    private var powerReceiver: BroadcastReceiver? = null
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null

    @Volatile
    private var scheduler: CaptureScheduler? = null

    // Current heavy pause reason (null when not paused), recomputed on power-saver and thermal changes.
    @Volatile
    private var heavyPauseNow: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Stop and note actions are handled before the started check, so they work on a running
        // service without starting a capture.
        if (intent?.action == ACTION_STOP) {
            stopCapture("user_stop")
            return START_NOT_STICKY
        }
        // Note relay: logs a note into the running capture.
        if (intent?.action == ACTION_LOG_NOTE) {
            // A note arriving before the scheduler exists is dropped inside logNote.
            intent.getStringExtra(EXTRA_NOTE)?.let(::logNote)
            return START_STICKY
        }
        // A null intent (system restart) carries no config: stop instead of capturing
        // under guessed settings.
        if (intent == null && !started) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Later start intents while a capture is set up or running are ignored rather than
        // restarting it.
        if (started) return START_STICKY
        started = true

        // Config is parsed before the uploader and foreground notification, and every later step
        // reads it.
        config = parseConfig(intent)
        outbox = MarkerOutbox(filesDir.resolve("outbox"))
        // Built once so the uploader id in meta.json matches the marker uploader's.
        uploadConfig = UploadConfig.from(applicationContext)
        markerUploader = MarkerUploader(outbox, R2Client(uploadConfig))
        // Goes foreground before the network request so the service is promoted before any capture
        // work.
        startForegroundCompat()
        acquireWakeLock()
        startWakeRenewer()

        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        provider = NetworkProvider(connectivity)
        // The capture itself only begins in onAvailable; if the request fails,
        // onNetworkUnavailable stops the service.
        networkCallback =
            provider!!.requestNetwork(
                useCellular = config.useCellular,
                onAvailable = { network -> onNetworkAvailable(connectivity, network) },
                onLost = ::onNetworkLost,
                onUnavailable = ::onNetworkUnavailable,
                onCapabilitiesChanged = { _, caps -> onCapabilitiesChanged(caps) },
                onLinkPropertiesChanged = { _, props -> linkProps = props },
            )
        return START_STICKY
    }

    private fun onNetworkAvailable(
        cm: ConnectivityManager,
        network: Network,
    ) {
        // Runs on every onAvailable, including a return after a loss, so the live Wi-Fi flag comes
        // back up; only the first call falls through to set up a capture.
        wifiConnectedNow = true
        if (captureJob != null) return
        linkProps = cm.getLinkProperties(network)
        val caps = cm.getNetworkCapabilities(network)
        // A null capabilities object leaves metered false here, because only an explicit false
        // from hasCapability counts as metered.
        metered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
        validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        observedInterface = transportOf(caps)
        // Seeds the SSID baseline for the auto-stop; without fine location this is null and the
        // first readable SSID becomes the baseline.
        prevSsid = currentSsid(caps)
        val gateway = resolveGateway(linkProps)

        clock = AndroidMonotonicClock()
        val start = clock.nowUtc()
        startInstant = start
        // The id takes the start epoch second plus a suffix whose characters come from
        // Random.nextInt(36), each an Int in 0 until 36.
        captureId = CaptureId.make(start.epochSecond, CaptureId.randomSuffix { Random.nextInt(36) })
        val csv = filesDir.resolve(CaptureId.filename(start))
        csvFile = csv
        val log = CsvFileLogger(csv).also { logger = it }

        // One engine per capture, closed in onDestroy.
        val engine = CronetHttpEngine.create(applicationContext)
        cronet = engine
        val ctx =
            ProbeContext(
                net = AndroidBoundNetwork(network),
                http = engine,
                metered = { metered },
                grants = PermissionState { hasFineLocation() },
                clock = clock,
            )
        val wifi =
            AndroidWifiSignalSource {
                // The signal source re-reads the network's transport info on each call instead of
                // caching one WifiInfo.
                cm.getNetworkCapabilities(network)?.transportInfo as? WifiInfo
            }
        val oca = AndroidOcaDiscovery(network)

        liveState = LiveState()
        val airline =
            runCatching { AirlineAssets.loadAirlineData(applicationContext) }
                .onFailure { Log.w(TAG, "airline data load failed; flight note chips disabled", it) }
                .getOrNull()
        // Blank or missing entries become empty strings so the flight and provider checks always
        // get non-null text.
        val detectNetwork = config.network.orEmpty().trim()
        val detectLocation = config.location.orEmpty().trim()
        // Resolved once per capture from the user-entered network and location.
        val flight = airline != null && FlightDetector.isFlight(detectNetwork, detectLocation, airline)
        CaptureBus.onRunning(captureId, start.epochSecond, config.mode.durationSeconds, flight, config.useCellular, config.isHeavy, config.mode.isAgendaDriven())
        // Power and thermal watches are registered only for heavy captures.
        if (config.isHeavy) startHeavyWatch()
        // Flash a notice when the capture runs over cellular.
        if (config.useCellular) {
            CaptureBus.emitEvent(
                CaptureEvent(
                    "Capturing over cellular",
                    "antenna.radiowaves.left.and.right",
                    CaptureEvent.Priority.FLASH,
                    System.currentTimeMillis() + 6000,
                ),
            )
        }

        // Snapshot ticker: reads the live state once a second, tracks the no-internet edge,
        // and publishes the snapshot, heavy status and honeycomb tile to the live UI.
        tickerJob =
            scope.launch {
                while (true) {
                    delay(SNAPSHOT_TICK_MS)
                    val snapshot = liveState.snapshot()
                    // Worked example: the start was at epoch second 1000 and the edge is seen at
                    // 1065, so the logged elapsed is 65; coerceAtLeast keeps a clock step
                    // backwards from going negative.
                    noInternetEdge.update(snapshot.noInternet)?.let { edge ->
                        if (edge) {
                            addWarning(NO_INTERNET_WARNING)
                        } else {
                            warnings.remove(NO_INTERNET_WARNING)
                        }
                        val now = clock.nowUtc()
                        val elapsed = startInstant?.let { (now.epochSecond - it.epochSecond).coerceAtLeast(0) } ?: 0L
                        // The off edge carries the reason it came down.
                        val edgeReason = if (edge) null else NoInternetEdge.offReason(snapshot.noInternetVetoed)
                        // A tick that lands before the scheduler is assigned drops this row,
                        // because scheduler is still null.
                        scheduler?.logEvent(
                            RowBuilders.noInternetEvent(TimestampFormat.format(now), edge, elapsed, edgeReason),
                        )
                    }
                    // Null whenever airline data is unavailable.
                    val providerLabel = airline?.let { FlightDetector.provider(detectNetwork, detectLocation, snapshot.honestRttMedianMs, it) }
                    CaptureBus.onSnapshot(
                        snapshot.copy(
                            wifiConnected = wifiConnectedNow,
                            warnings = warnings.toList(),
                            providerLabel = providerLabel,
                        ),
                    )
                    if (config.isHeavy) {
                        // When the scheduler reports heavyCapped, the pause reason is sent as
                        // null.
                        CaptureBus.onHeavyStatus(onBattery, if (scheduler?.heavyCapped == true) null else heavyPauseNow)
                    }
                    // Honeycomb tile: color from freshness and quality; the age counts from the
                    // last tick that brought new representative updates.
                    val nowNanos = clock.monotonicNanos()
                    // Worked example: updates go from 10 to 12 on a tick at nanos N, which records
                    // N; on the next tick the count is still 12 at N plus 1e9, so ageSec is 1.0.
                    if (snapshot.representativeUpdates > lastHoneyRepresentativeUpdates) {
                        lastHoneyRepresentativeUpdates = snapshot.representativeUpdates
                        lastHoneyUpdateNanos = nowNanos
                    }
                    val updateNanos = lastHoneyUpdateNanos
                    if (updateNanos != null) {
                        val ageSec = (nowNanos - updateNanos) / 1e9
                        CaptureBus.onHoneyTick(HoneyCell(honeycombColor(snapshot, ageSec), liveState.drainWindowSpeedTest()))
                    }
                }
            }

        val ocaArm = OcaArms.drawOcaArmStart()
        // The stored override string, or null when it was never set, is passed to
        // OcaArms.x4Disabled, and the result is inverted into x4Enabled.
        val x4Enabled = !OcaArms.x4Disabled(getSharedPreferences(OCA_PREFS, MODE_PRIVATE).getString("WM_OCA_X4", null))
        // Written before the egress job launches, so the session-start row precedes the speed-arm
        // row that decideArmPlan logs.
        writeSessionStart(log, network, cm, gateway, OcaArms.armStartNote(ocaArm, CaptureSchedule.forMode(config.mode)))

        val egressId = captureId
        val egressClock = clock
        // Deadline after which the first speed test no longer waits for the egress answer.
        val firstTestDeadline = clock.monotonicNanos() + WHOAMI_FIRST_TEST_WAIT_MS * 1_000_000
        val appCtx = applicationContext
        val armPlan = CompletableDeferred<SpeedArmPlan>()
        // Resolves the per-session speed arm once (remote switch vs cached value), logs it, and
        // returns the plan that won.
        val decideArmPlan: suspend (Boolean?) -> SpeedArmPlan = { remote ->
            val (cachedAb, cachedAbAt) = runCatching { SpeedTestPrefs.cachedAb(appCtx) }.getOrDefault(null to null)
            val (enabled, reason) = SpeedArmPlan.resolveSwitch(remote, cachedAb, cachedAbAt, System.currentTimeMillis())
            val plan = SpeedArmPlan.draw(enabled, src = reason).forMode(config.mode)
            if (armPlan.complete(plan)) {
                // complete returns true only for the first caller, so at most one speed-arm row is
                // logged even if the egress path and the scheduler both draw.
                log.log(RowBuilders.sessionSpeedArm(TimestampFormat.format(egressClock.nowUtc()), egressId, plan))
            }
            awaitArmPlan(armPlan)
        }
        // The fresh kill switch, set once the egress answer is in (whoamiDone).
        val hvDisabledFresh = AtomicReference<Boolean?>(null)
        val whoamiDone = CompletableDeferred<Unit>()
        // Read once at capture start; an unreadable cache falls back to a pair of nulls.
        val (cachedHvDisabled, cachedHvAt) = runCatching { SpeedTestPrefs.cachedHvDisabled(appCtx) }.getOrDefault(null to null)
        val packRef = AtomicReference<HostedVideoPack?>(null)
        // Egress identity over the bound network: feeds the speed-arm switch, the
        // hosted-video switch and the discovered pack, stores them for the next capture and logs
        // the egress IP.
        egressJob =
            scope.launch(Dispatchers.IO) {
                detectEgress(network, hvDisabledFresh, decideArmPlan, log, egressClock, egressId, armPlan, whoamiDone, appCtx, packRef)
            }

        // The start marker and a zero-size meta.json go out before any measurement; finishCapture
        // later rewrites meta.json with real sizes.
        markerUploader.deliver(scope, captureId, MarkerKind.START, null, startMarker())
        writeMetaJson(csv, fileSizeBytes = 0, compressedSizeBytes = 0, cumulativeBytes = 0)

        val tracker =
            CaptureScheduler(
                mode = config.mode,
                noLimit = config.noLimit,
                captureId = captureId,
                appVersion = appVersion(),
                platform = platform(),
                gateway = gateway,
                wifiSource = wifi,
                ocaDiscovery = oca,
                log = log::log,
                state = liveState,
                markers = CaptureScheduler.MarkerSink { kind, slug, payload -> markerUploader.deliver(scope, captureId, kind, slug, payload) },
                rowSink = { row, timed -> CaptureBus.onRow(row, timed, start.toEpochMilli()) },
                eventSink = CaptureBus::emitEvent,
                spanSink = { up, ms -> CaptureBus.onSpeedTestSpan(up, ms, start.toEpochMilli()) },
                installId = SpeedTestPrefs.installId(applicationContext),
                armPlan = {
                    // Wait for the egress decision until the first-test deadline (agenda-driven modes
                    // do not wait), then draw without it.
                    awaitArmPlan(armPlan, this@CaptureService, firstTestDeadline, egressClock, decideArmPlan)
                },
                ocaArmStart = ocaArm,
                ocaX4Enabled = x4Enabled,
                isFlight = flight,
                heavy = config.isHeavy,
                heavyPause = { heavyPauseNow },
                hostedVideo = HostedVideoRunner(applicationContext),
                hostedVideoKill = {
                    resolveHostedVideoKillSwitch(whoamiDone, hvDisabledFresh, cachedHvDisabled, cachedHvAt)
                },
                hostedVideoContent = { hvCtx ->
                    val (pack, source) =
                        HostedVideoPackChoice.resolve(packRef.get(), hvCtx) {
                            // Used only as the fallback HostedVideoPackChoice.resolve is given; a
                            // read failure is logged and treated as no cached pack.
                            runCatching { SpeedTestPrefs.cachedHvPack(appCtx) }
                                .onFailure { Log.w(TAG, "hv: last-good pack unreadable", it) }
                                .getOrNull()
                        }
                    HostedVideoContent(
                        pack,
                        source,
                        hvCtx,
                        {
                            // A failed read is logged and treated as no stored cycle; a failed
                            // store is logged and otherwise ignored.
                            runCatching { SpeedTestPrefs.hvCycle(appCtx) }
                                .onFailure { Log.w(TAG, "hv: cycle unreadable", it) }
                                .getOrNull()
                        },
                        { cycle ->
                            runCatching { SpeedTestPrefs.storeHvCycle(appCtx, cycle) }
                                .onFailure { Log.w(TAG, "hv: cycle not saved", it) }
                        },
                    )
                },
                plannedSink = { seconds -> CaptureBus.onPlannedSeconds(seconds) },
                progressSink = { p -> CaptureBus.onLightningProgress(p) },
            )
        // Assigned before the capture job starts, so the ticker and logNote can reach the
        // scheduler from the first run.
        scheduler = tracker
        captureJob =
            scope.launch {
                // Its finally block runs on normal completion and on every cancellation path (user
                // stop, SSID change, onDestroy), so each capture ends with one finishCapture, under
                // the planned end, the recorded stop reason or the scheduler's own result.
                runCaptureSchedule(tracker, ctx)
            }
    }

    private fun writeSessionStart(
        log: CsvFileLogger,
        network: Network,
        cm: ConnectivityManager,
        gateway: String?,
        ocaArmStart: Int?,
    ) {
        // The SSID is read only with fine location; otherwise the row carries no SSID.
        val info = if (hasFineLocation()) cm.getNetworkCapabilities(network)?.transportInfo as? WifiInfo else null
        log.log(
            RowBuilders.sessionStart(
                TimestampFormat.format(clock.nowUtc()),
                TimestampFormat.formatSeconds(startInstant!!),
                captureId,
                csvFile!!.name,
                info?.let { cleanSsid(it.ssid) },
                readRssi(network, cm),
                gateway,
                config.location,
                config.network,
                null,
                "0.1.25-28",
                Build.VERSION.RELEASE,
                config.useCellular,
                ocaArmStart,
                config.mode.token,
                config.isHeavy,
                CaptureSchedule.SCHED_VERSION,
                powerState().token,
            ),
        )
    }

    /**
     * Idempotent: the first call sets logger to null, so any later call returns at the logger
     * check.
     */
    internal fun finishCapture(reason: String) {
        if (captureJob == null) return
        val log = logger ?: return
        val csv = csvFile ?: return
        // Whole seconds from the start instant, never negative; 0 if the start instant is missing.
        val durationSec = startInstant?.let { (clock.nowUtc().epochSecond - it.epochSecond).coerceAtLeast(0) } ?: 0L
        // One snapshot taken here feeds the end marker, meta.json, the history entry and the
        // finished event, so they all report the same figures.
        val snapshot = liveState.snapshot()
        log.log(
            RowBuilders.sessionEnd(
                TimestampFormat.format(clock.nowUtc()),
                TimestampFormat.formatSeconds(clock.nowUtc()),
                durationSec.toDouble(),
                reason,
                scheduler?.heavyExtrasNote,
            ),
        )
        // The logger is closed before csv.length() and readBytes(), so those sizes are taken once
        // it has stopped writing.
        log.close()
        logger = null
        markerUploader.deliver(scope, captureId, MarkerKind.END, null, endMarker(reason, durationSec, csv.length(), snapshot))
        // An unreadable file counts as zero bytes, which makes both the size and gzip size zero in
        // meta.json.
        val bytes = runCatching { csv.readBytes() }.getOrDefault(ByteArray(0))
        writeMetaJson(csv, bytes.size.toLong(), gzipSize(bytes), scheduler?.totalDataBytes ?: 0L, snapshot.upMbps, reason)
        // A failed history write is logged and does not block the upload or the finish.
        runCatching {
            // Worked example: CONTINUOUS becomes "continuous" and then "Continuous".
            val modeLabel = config.mode.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
            CaptureHistoryStore.upsert(
                applicationContext,
                CaptureSummary.fromCapture(
                    captureId,
                    csv.name,
                    (startInstant ?: clock.nowUtc()).toEpochMilli(),
                    durationSec,
                    modeLabel,
                    config.location,
                    config.network,
                    snapshot,
                    reason == "service_destroyed",
                ),
            )
        }.onFailure { Log.w(TAG, "history index write failed for $captureId", it) }
        // The upload is queued even when the history write failed.
        UploadWorker.enqueue(applicationContext)
        // The ticker and egress lookups are cancelled here; the rest of the scope lives until
        // onDestroy.
        tickerJob?.cancel()
        egressJob?.cancel()
        CaptureBus.onFinished(captureId, snapshot, csv.name)
        Log.i(TAG, "capture $captureId finished ($reason, ${durationSec}s); upload enqueued")
        // The remaining resources (callback, engine, wake lock, receivers) are released in
        // onDestroy.
        stopSelf()
    }

    private fun startHeavyWatch() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A local var captured by refreshPause and the thermal listener, so each thermal callback
        // updates the value the next pause check reads.
        var thermalSevere = pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
        // Only a BATTERY state counts; UNKNOWN starts the chip as not on battery.
        onBattery = powerState() == PowerState.BATTERY
        fun refreshPause() {
            heavyPauseNow = HeavyExtras.pauseReason(thermalSevere, pm.isPowerSaveMode)
        }
        refreshPause()
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent,
                ) {
                    // Plug events only flip the battery flag; only the power-saver change
                    // recomputes the pause reason.
                    when (intent.action) {
                        Intent.ACTION_POWER_CONNECTED -> onBattery = false
                        Intent.ACTION_POWER_DISCONNECTED -> onBattery = true
                        PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> refreshPause()
                    }
                }
            }
        runCatching {
            registerReceiver(
                receiver,
                IntentFilter().apply {
                    addAction(Intent.ACTION_POWER_CONNECTED)
                    addAction(Intent.ACTION_POWER_DISCONNECTED)
                    addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
                },
                Context.RECEIVER_NOT_EXPORTED,
            )
        }.onSuccess {
            powerReceiver = receiver
        }.onFailure { t ->
            Log.w(TAG, "Heavy power watch unavailable; battery chip + battery-saver pause stay at start values", t)
        }
        val listener =
            PowerManager.OnThermalStatusChangedListener { status ->
                thermalSevere = status >= PowerManager.THERMAL_STATUS_SEVERE
                refreshPause()
            }
        runCatching { pm.addThermalStatusListener(listener) }
            .onSuccess { thermalListener = listener }
            .onFailure { t ->
                Log.w(TAG, "Heavy thermal watch unavailable; thermal pause stays at its start value", t)
            }
    }

    /** The classified power source, or UNKNOWN when the battery broadcast can't be read. */
    private fun powerState(): PowerState {
        val intent =
            runCatching { registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }
                .getOrNull() ?: return PowerState.UNKNOWN
        // A missing plugged extra (-1) becomes null, so PowerState.of gets true when plugged,
        // false when the value is 0, and null when it is unknown.
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1).takeIf { it >= 0 }
        // Full means the status is BATTERY_STATUS_FULL; a missing status reads as not full.
        val full = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL
        return PowerState.of(plugged?.let { it != 0 }, full)
    }

    private fun onCapabilitiesChanged(caps: NetworkCapabilities) {
        // Unlike onNetworkAvailable, the capabilities here are never null, so metered is the plain
        // negation of NOT_METERED.
        metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        observedInterface = transportOf(caps)
        maybeStopOnNetworkChange(caps)
    }

    /**
     * Stops a continuous Wi-Fi capture when the SSID changes mid-run. Skipped for cellular
     * captures and when [EXTRA_NO_NETWORK_STOP] is set; an unreadable SSID never counts
     * as a change.
     */
    private fun maybeStopOnNetworkChange(caps: NetworkCapabilities) {
        // Only continuous Wi-Fi captures without the opt-out are auto-stopped.
        if (config.noNetworkStop || config.mode != CaptureMode.CONTINUOUS || config.useCellular) return
        // Capability changes that arrive before the capture starts are ignored and leave the
        // baseline alone.
        if (captureJob == null) return
        // An unreadable SSID returns before the baseline is touched.
        val ssid = currentSsid(caps) ?: return
        val prior = prevSsid
        // Worked example: the baseline is "Home" and the new SSID is "Cafe", so the capture stops
        // as ssid_change; with a null baseline, "Cafe" just becomes the baseline.
        if (prior != null && ssid != prior) {
            Log.i(TAG, "network context changed ($prior → $ssid) — auto-stopping capture")
            CaptureBus.emitEvent(
                CaptureEvent(
                    "Network changed — capture stopped",
                    "wifi",
                    CaptureEvent.Priority.FLASH,
                    System.currentTimeMillis() + 6000,
                ),
            )
            stopCapture("ssid_change")
            return
        }
        prevSsid = ssid
    }

    /** Current SSID, or null without fine location or off Wi-Fi. */
    private fun currentSsid(caps: NetworkCapabilities?): String? =
        if (hasFineLocation()) cleanSsid((caps?.transportInfo as? WifiInfo)?.ssid) else null

    /**
     * Checks run in order, so a network with both Wi-Fi and cellular transports reports "wifi".
     */
    private fun transportOf(caps: NetworkCapabilities?): String =
        when {
            caps == null -> "unknown"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "unknown"
        }

    private fun onNetworkLost() {
        // A lost network does not end the capture.
        networkChanges++
        wifiConnectedNow = false
        // The label follows the configured transport, not the lost network's actual transport.
        val what = if (config.useCellular) "Cellular" else "WiFi"
        CaptureBus.emitEvent(
            CaptureEvent(
                "$what lost — continuing capture",
                if (config.useCellular) "antenna.radiowaves.left.and.right" else "wifi.slash",
                CaptureEvent.Priority.FLASH,
                System.currentTimeMillis() + 6000,
            ),
        )
        Log.i(TAG, "$what lost mid-capture (#$networkChanges) — continuing capture")
    }

    private fun onNetworkUnavailable() {
        // Only aborts before a capture exists; after that, unavailability is ignored.
        if (captureJob != null) return
        Log.w(TAG, "requested cellular network unavailable — aborting capture start")
        stopSelf()
    }

    private fun addWarning(detail: String) {
        // Skip a repeat of the last warning; keep at most five.
        if (warnings.lastOrNull() == detail) return
        warnings += detail
        // Worked example: five warnings already held, adding a sixth drops the oldest, so at most
        // five remain.
        if (warnings.size > 5) warnings.removeAt(0)
    }

    /**
     * Records the stop reason and cancels the running capture, whose teardown writes the
     * wrapup; with no capture running the service just stops.
     */
    private fun stopCapture(reason: String) {
        stopReason = reason
        // cancel returns Unit, so stopSelf runs only when no capture job exists; otherwise the
        // job's wind-down stops the service through finishCapture.
        captureJob?.cancel() ?: stopSelf()
    }

    /**
     * Logs a mid-capture note: trimmed (blank is a no-op), written through the scheduler
     * and echoed on the live bus.
     */
    private fun logNote(raw: String) {
        val text = raw.trim()
        if (text.isEmpty()) return
        val sched = scheduler ?: return
        val now = clock.nowUtc()
        sched.logNote(TimestampFormat.format(now), text)
        CaptureBus.onNote(text, now.toEpochMilli())
        Log.i(TAG, "note logged ($captureId)")
    }

    /**
     * Used once, right after the capture id and start instant are set.
     */
    private fun startMarker(): String =
        MarkerPayloads.start(
            sessionId = captureId,
            startTimeIso = TimestampFormat.formatSeconds(startInstant ?: clock.nowUtc()),
            version = appVersion(),
            platform = platform(),
            // Agenda-driven sessions report a fixed 150 s plan.
            plannedDurationSec = if (config.mode.isAgendaDriven()) 150L else config.mode.durationSeconds,
            privacy = config.privacy.name.lowercase(Locale.ROOT),
            capturedOn = config.network,
            capturedAt = config.location,
        )

    private fun endMarker(
        reason: String,
        durationSec: Long,
        fileSize: Long,
        snap: LiveSnapshot,
    ) = MarkerPayloads.end(
        sessionId = captureId,
        endTimeIso = TimestampFormat.formatSeconds(clock.nowUtc()),
        endReason = reason,
        durationSec = durationSec,
        pingSamples = snap.pingSamples,
        lossCount = snap.lossCount,
        speedTestCount = snap.speedTestCount,
        version = appVersion(),
        platform = platform(),
        fileSize = fileSize,
        autoUpload = config.autoUpload,
        singleInterface = networkChanges == 0,
        downMbps = snap.downMbps,
        upMbps = snap.upMbps,
        latestRttMs = snap.latestRttMs,
    )

    /** Gateway of the first default route with a concrete address. */
    private fun resolveGateway(lp: LinkProperties?): String? =
        lp
            ?.routes
            ?.firstOrNull { it.isDefaultRoute && it.gateway != null && !it.gateway!!.isAnyLocalAddress }
            ?.gateway
            ?.hostAddress

    /**
     * Reads the RSSI from the transport info with no location check; off Wi-Fi this is null.
     */
    private fun readRssi(
        network: Network,
        cm: ConnectivityManager,
    ): Int? = (cm.getNetworkCapabilities(network)?.transportInfo as? WifiInfo)?.rssi

    /** Strips quotes from the SSID; the unknown-SSID sentinel and empty names become null. */
    private fun cleanSsid(ssid: String?): String? =
        ssid
            ?.takeIf { it != WIFI_UNKNOWN_SSID }
            ?.trim('"')
            ?.ifEmpty { null }

    /**
     * Called twice per capture: at start with zero sizes and no stop reason, and from
     * finishCapture with the final sizes, data total, upload speed and reason.
     */
    private fun writeMetaJson(
        csv: File,
        fileSizeBytes: Long,
        compressedSizeBytes: Long,
        cumulativeBytes: Long,
        throughputUpMbps: Double? = null,
        stopReason: String? = null,
    ) {
        val meta =
            MetaJson.build(
                MetaJson.Input(
                    captureId = captureId,
                    file = csv.name,
                    dateIso = TimestampFormat.formatSeconds(startInstant ?: clock.nowUtc()),
                    clientVersion = "0.1.25-28",
                    uploaderId = uploadConfig.uploaderId,
                    uploadTimestampIso = TimestampFormat.formatSeconds(clock.nowUtc()),
                    fileSizeBytes = fileSizeBytes,
                    compressedSizeBytes = compressedSizeBytes,
                    location = config.location,
                    networkType = config.network,
                    throughputUpMbps = throughputUpMbps,
                    privacy = config.privacy,
                    cumulativeBytes = cumulativeBytes,
                    metered = metered,
                    observedInterface = observedInterface,
                    thermalStatus = thermalStatus(),
                    batterySaver = batterySaver(),
                    privateDnsMode = privateDnsMode(linkProps),
                    autoUpload = config.autoUpload,
                    mode = config.mode.token,
                    stopReason = stopReason,
                ),
            )
        // Written to a temp file and renamed atomically so readers never see a partial file.
        val target = filesDir.resolve("${csv.name}.meta.json")
        val tmp = filesDir.resolve("${csv.name}.meta.json.tmp")
        tmp.writeText(meta)
        // REPLACE_EXISTING lets the finish write overwrite the start-time file.
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun thermalStatus(): String {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Any status value outside the listed constants maps to "unknown".
        return when (pm.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_NONE -> "none"
            PowerManager.THERMAL_STATUS_LIGHT -> "light"
            PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
            PowerManager.THERMAL_STATUS_SEVERE -> "severe"
            PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
            else -> "unknown"
        }
    }

    private fun batterySaver(): Boolean = (getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode

    /**
     * A server name is read as strict mode; active private DNS without a name is reported as
     * opportunistic.
     */
    private fun privateDnsMode(lp: LinkProperties?): String =
        when {
            lp == null -> "unknown"
            !lp.isPrivateDnsActive -> "off"
            lp.privateDnsServerName != null -> "strict"
            else -> "opportunistic"
        }

    /**
     * Defaults: STANDARD mode when the name is missing or unrecognised, INCLUDE privacy when the
     * name is not an enum constant, auto-upload on, and every other flag off; blank location or
     * network becomes null.
     */
    private fun parseConfig(intent: Intent?): CaptureConfig =
        CaptureConfig(
            mode = CaptureMode.fromName(intent?.getStringExtra(EXTRA_MODE)) ?: CaptureMode.STANDARD,
            location = intent?.getStringExtra(EXTRA_LOCATION)?.takeIf(String::isNotBlank),
            network = intent?.getStringExtra(EXTRA_NETWORK)?.takeIf(String::isNotBlank),
            privacy = intent?.getStringExtra(EXTRA_PRIVACY)?.let { runCatching { PrivacyMode.valueOf(it) }.getOrNull() } ?: PrivacyMode.INCLUDE,
            autoUpload = intent?.getBooleanExtra(EXTRA_AUTO_UPLOAD, true) ?: true,
            useCellular = intent?.getBooleanExtra(EXTRA_USE_CELLULAR, false) ?: false,
            noLimit = intent?.getBooleanExtra(EXTRA_NO_LIMIT, false) ?: false,
            noNetworkStop = intent?.getBooleanExtra(EXTRA_NO_NETWORK_STOP, false) ?: false,
            heavy = intent?.getBooleanExtra(EXTRA_HEAVY, false) ?: false,
        )

    /**
     * Gates every SSID read and is passed into the probe context's permission state.
     */
    private fun hasFineLocation(): Boolean = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun appVersion(): String = "android/0.1.25-28"

    // The platform field: "android/<os-version>".
    private fun platform(): String = "android/" + Build.VERSION.RELEASE

    /**
     * The channel is created on each start; recreating an existing channel with the same id does
     * not add a second one.
     */
    private fun startForegroundCompat() {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel("capture", "Capture", NotificationManager.IMPORTANCE_LOW),
        )
        val openApp =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val notification =
            Notification
                .Builder(this, "capture")
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Capturing network measurements")
                .setSmallIcon(R.drawable.ic_stat_capture)
                .setContentIntent(openApp)
                .setOngoing(true)
                .build()
        // Called from onStartCommand before any network or capture work.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Non-reference-counted, so each renewing acquire resets the timeout instead of adding a
        // hold that needs its own release.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wifimonitor:capture").apply {
            setReferenceCounted(false)
            acquire(WAKE_TIMEOUT_MS)
        }
    }

    // Re-acquires the timed wake lock before its timeout runs out.
    private fun startWakeRenewer() {
        // Worked example: a renewal every 5 h against a 6 h timeout leaves 1 h of margin before
        // the lock would lapse.
        wakeRenewJob =
            scope.launch {
                while (true) {
                    delay(WAKE_RENEW_MS)
                    wakeLock?.acquire(WAKE_TIMEOUT_MS)
                }
            }
    }

    override fun onDestroy() {
        // Stops renewals first so the wake lock is not re-acquired during teardown.
        wakeRenewJob?.cancel()
        // A live capture gets a bounded grace to run its own wrapup before the teardown below.
        if (captureJob?.isActive == true) {
            stopReason = stopReason ?: "service_destroyed"
            captureJob?.cancel()
            // Blocks the calling thread for at most FINISH_GRACE_MS while the cancelled job runs
            // finishCapture; if time runs out, teardown continues anyway.
            runBlocking { withTimeoutOrNull(FINISH_GRACE_MS) { awaitCaptureJob() } }
        }
        // Cancelling the scope stops the ticker, egress lookup and any marker deliveries still in
        // flight.
        scope.cancel()
        // Closes the logger only when finishCapture never ran, since finishCapture sets it to
        // null.
        runCatching { logger?.close() }
        runCatching { powerReceiver?.let(::unregisterReceiver) }
        runCatching {
            thermalListener?.let { (getSystemService(Context.POWER_SERVICE) as PowerManager).removeThermalStatusListener(it) }
        }
        // Each release is wrapped separately so one failure does not skip the rest.
        runCatching { networkCallback?.let { provider?.release(it) } }
        runCatching { cronet?.close() }
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CaptureService"
        private const val NOTIFICATION_ID = 1
        /**
         * Renewal interval, kept shorter than WAKE_TIMEOUT_MS.
         */
        private const val WAKE_RENEW_MS = 5L * 60 * 60 * 1000
        private const val WAKE_TIMEOUT_MS = 6L * 60 * 60 * 1000
        internal const val WHOAMI_FETCH_TIMEOUT_MS = 30_000
        /**
         * How long the first speed test may wait for the egress answer before drawing the speed
         * arm without it.
         */
        const val WHOAMI_FIRST_TEST_WAIT_MS = 12_000L
        const val ACTION_STOP = "com.belreno.android.action.STOP"
        const val ACTION_LOG_NOTE = "com.belreno.android.action.LOG_NOTE"
        const val EXTRA_NOTE = "note_text"
        const val EXTRA_MODE = "mode"
        const val EXTRA_LOCATION = "location"
        const val EXTRA_NETWORK = "network"
        const val EXTRA_PRIVACY = "privacy"
        const val EXTRA_AUTO_UPLOAD = "auto_upload"
        const val EXTRA_USE_CELLULAR = "use_cellular"
        const val EXTRA_NO_LIMIT = "no_limit"

        // Opts out of the SSID-change auto-stop.
        const val EXTRA_NO_NETWORK_STOP = "no_network_stop"
        const val EXTRA_HEAVY = "heavy"

        // The SSID Android reports when it can't be read.
        private const val WIFI_UNKNOWN_SSID = "<unknown ssid>"

        private const val NO_INTERNET_WARNING = "No internet — probes are reaching your local network only"

        // Snapshot ticker cadence.
        private const val SNAPSHOT_TICK_MS = 1_000L

        // Grace for a live capture to finish its own wrapup in onDestroy, bounded so a
        // stuck finish can't wedge the dying service.
        private const val FINISH_GRACE_MS = 2_500L

        // Preferences file holding the OCA X4 override.
        private const val OCA_PREFS = "wm_settings"

        /**
         * Writes the same extras parseConfig reads, using enum names for mode and privacy.
         */
        fun startIntent(
            context: Context,
            config: CaptureConfig,
        ): Intent =
            Intent(context, CaptureService::class.java).apply {
                putExtra(EXTRA_MODE, config.mode.name)
                putExtra(EXTRA_LOCATION, config.location)
                putExtra(EXTRA_NETWORK, config.network)
                putExtra(EXTRA_PRIVACY, config.privacy.name)
                putExtra(EXTRA_AUTO_UPLOAD, config.autoUpload)
                putExtra(EXTRA_USE_CELLULAR, config.useCellular)
                putExtra(EXTRA_NO_LIMIT, config.noLimit)
                putExtra(EXTRA_NO_NETWORK_STOP, config.noNetworkStop)
                putExtra(EXTRA_HEAVY, config.heavy)
            }

        /**
         * Handled by onStartCommand even while a capture runs, and it always returns
         * START_NOT_STICKY.
         */
        fun stopIntent(context: Context): Intent =
            Intent(context, CaptureService::class.java).apply {
                action = ACTION_STOP
            }

        /**
         * Delivered to the running capture; blank text or a service with no scheduler yet drops
         * the note.
         */
        fun logNoteIntent(
            context: Context,
            text: String,
        ): Intent =
            Intent(context, CaptureService::class.java).apply {
                action = ACTION_LOG_NOTE
                putExtra(EXTRA_NOTE, text)
            }
    }
}
