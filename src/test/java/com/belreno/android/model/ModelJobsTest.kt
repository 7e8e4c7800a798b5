/*
 * Robolectric tests for model/, one per job, each calling the entry point the app uses and
 * checking a concrete result. They cover CSV writing and ids, mode schedules and the lightning
 * agenda, and ratings, summaries and tallies built from rows. They also cover chart and ticker
 * formatting, privacy rewriting of notes, meta and rating JSON, and the stateful helpers for heavy
 * extras, wave budgets, progress, the honeycomb and update offers. Stateful objects are driven
 * through a fixed call order, since each result depends on the steps before it.
 */
package com.belreno.android.model

import com.belreno.android.detection.LiveState
import com.belreno.android.model.LightningProgress.Event
import com.belreno.android.model.LightningProgress.Id
import java.time.Instant
import kotlin.random.Random
import kotlinx.serialization.json.Json as KJson
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One short test per job of model/, through the calls the app makes. */
@RunWith(RobolectricTestRunner::class)
class ModelJobsTest {
    private val ts = "2024-03-05T06:07:08.000000Z"

    private fun row(type: String, rtt: String = "", loss: String = "0", notes: String = "", target: String = "t", mbps: String = "") =
        CsvRow(ts, type, target, rtt, loss, throughputMbps = mbps, notes = notes)

    /**
     * Parses text with kotlinx.serialization into a JSON object, so fields can be read without a
     * schema.
     */
    private fun json(text: String) = KJson.parseToJsonElement(text).jsonObject

    @Test fun csvRowSerialized() {
        assertTrue(CsvSerializer.header().startsWith("timestamp_utc,measurement_type,target,rtt_ms,loss_bool,"))
        // A note containing a comma and quotes is wrapped in quotes with the inner quotes doubled,
        // and each row ends in CRLF.
        assertEquals("$ts,ping,1.1.1.1,12.00,0,,,,,,\"a=1,b=\"\"x\"\"\"\r\n",
            CsvSerializer.row(row("ping", "12.00", notes = "a=1,b=\"x\"", target = "1.1.1.1")))
    }

    @Test fun captureIdAndFileName() {
        // make writes the first argument in base 36, so 36 becomes 10, after the wm- prefix and
        // before the suffix.
        assertEquals("wm-10abc", CaptureId.make(36, "abc"))
        assertEquals("wifi_capture_20240305T060708Z.csv", CaptureId.filename(Instant.parse("2024-03-05T06:07:08Z")))
        // fromCsv finds the capture_id token in the notes of the session_start row.
        assertEquals("wm-10abc", CaptureId.fromCsv("header\r\n$ts,session_start,,,,,,,,,capture_id=wm-10abc\r\n"))
    }

    @Test fun modesAndSchedules() {
        // fromName accepts QUICK and returns LIGHTNING.
        assertEquals(CaptureMode.LIGHTNING, CaptureMode.fromName("QUICK"))
        assertEquals(100L, CaptureMode.LIGHTNING.estimatedSeconds(isGeo = true))
        val cycle = CaptureSchedule.forMode(CaptureMode.EXTENDED)
        assertEquals(7, cycle.count { it.action == DiagnosticAction.SPEEDTEST_CF })
    }

    @Test fun lightningAgendaRunsVideoThenBulkThenDone() {
        val agenda = ModeAgenda.lightning()
        // The first video slot runs at 0 s. After the video returns, bulk speed tests follow at 22
        // s and 40 s. At 60 s the agenda reports Done, with the agenda-complete stop reason.
        assertEquals(ModeAgenda.Step.Video(HostedVideoSlotKind.FIRST, 0.0), agenda.next(0.0, null, true))
        agenda.videoReturned(true)
        assertEquals(ModeAgenda.Step.Bulk(1, DiagnosticAction.SPEEDTEST_CF), agenda.next(22.0, 22.0, true))
        assertEquals(ModeAgenda.Step.Bulk(2, DiagnosticAction.SPEEDTEST_CF), agenda.next(40.0, 40.0, true))
        assertEquals(ModeAgenda.Step.Done(null), agenda.next(60.0, 60.0, true))
        assertEquals(MobileSchedule.REASON_AGENDA_COMPLETE, agenda.getStopReason())
    }

    @Test fun bulkSlotTiming() {
        // The first three inputs are the same in both calls, so the last argument alone turns Late
        // at 20.0 into Run(13.0) at 30.0.
        assertEquals(MobileSchedule.BulkDecision.Late, MobileSchedule.decideBulk(10.0, 8.0, 13.0, 20.0))
        assertEquals(MobileSchedule.BulkDecision.Run(13.0), MobileSchedule.decideBulk(10.0, 8.0, 13.0, 30.0))
        assertEquals(120L, MobileSchedule.mustEndByS(CaptureSchedule.STANDARD, 2, 300))
    }

    @Test fun captureSummaryFromFinalSnapshot() {
        val live = LiveState()
        // Three pings at 20 ms and one lost ping give 4 pings and 1/4, which is 25% loss.
        listOf("0", "0", "0", "1").forEach { live.feed(row("ping", if (it == "0") "20" else "", it)) }
        val s = CaptureSummary.fromCapture("wm-1", "f.csv", 0, 60, "standard", null, "Cafe", live.snapshot(), false)
        assertEquals(4, s.pingCount)
        assertEquals(25.0, s.lossPct, 1e-9)
        // The summary stores an empty string for the location rather than null.
        assertEquals("", s.location)
        assertEquals("https://results.example/c/wm-1/", s.resultsUrl())
    }

    @Test fun ratingFromLatencyLossAndSpeeds() {
        assertEquals(QualityRating.EXCELLENT, QualityRating.overall(30.0, 0.2, 150.0, 30.0))
        // With the same latency and download, 6.5% loss drops the rating to IMPAIRED, and the
        // explanation quotes that figure.
        assertEquals(QualityRating.IMPAIRED, QualityRating.overall(30.0, 6.5, 150.0))
        assertEquals("packet loss was 6.5% during testing", QualityRating.explanation(30.0, 6.5, 150.0))
    }

    @Test fun resultsTallyCountsNetflixAndVideoRuns() {
        val tally = ResultsTally()
        tally.ingest(row("cdn_throughput", mbps = "3"))
        tally.ingest(row("hosted_video", "800", notes = "phase=F hv_run_idx=1 hv_rung=720p"))
        tally.ingest(row("hosted_video", "1000", notes = "phase=F hv_run_idx=2 hv_rung=480p"))
        // The cdn row counts as one Netflix test. The two phase-F video rows give a startup median
        // of (800+1000)/2 = 900 ms, and the forced rung comes from the last row, 480p.
        assertEquals(1, tally.netflixTests)
        assertTrue(tally.netflixAttempted)
        assertEquals(2, tally.videoTests)
        assertEquals(900.0, tally.forcedStartupMedianMs!!, 1e-9)
        assertEquals("480p", tally.forcedRung)
    }

    @Test fun chartSampleFromRows() {
        val sample = ProbeSample.from(row("udp", "20.5"), 1_000)!!
        assertEquals("udp", sample.probeType)
        assertTrue(sample.probeType in LatencyChart.LATENCY_PROBE_TYPES)
        val latch = StartupLossLatch()
        latch.ingest(ProbeSample.from(row("ping", "20"), 2_000)!!)
        // The udp loss that arrives 3 000 ms after the first ping sample is marked as suppressed
        // by the startup latch.
        assertTrue(latch.ingest(ProbeSample.from(row("udp", loss = "1"), 5_000)!!).suppressedLoss)
        val rtts = listOf(20.0, 30.0, 180.0)
        // A 180 ms peak puts the chart ceiling at 200. The first percentile returned for these
        // three samples is the middle one, 30.
        assertEquals(200.0, LatencyChart.yCeiling(rtts), 0.0)
        assertEquals(30.0, LatencyChart.percentiles(rtts)!!.first, 0.0)
    }

    @Test fun tickerLine() {
        // The port is stripped from the target and 12.9 ms shows as 12ms. A lost probe shows the
        // word loss instead of a time.
        assertEquals("tcp 1.1.1.1 … 12ms", TickFormat.format(row("tcp", "12.9", target = "1.1.1.1:443")))
        assertEquals("ping 8.8.8.8 … loss", TickFormat.format(row("ping", loss = "1", target = "8.8.8.8")))
    }

    @Test fun timerDisplay() {
        // With 60 s planned, 55 s elapsed shows 0:05 remaining and true. Agenda-driven at 75 s, it
        // shows the +0:15 overrun and false. Hours appear once the value reaches them, as 3725 s
        // becomes 1:02:05.
        assertEquals("0:05" to true, Countdown.timerDisplay(60, 55, agendaDriven = false))
        assertEquals("+0:15" to false, Countdown.timerDisplay(60, 75, agendaDriven = true))
        assertEquals("1:02:05", Countdown.format(3725))
    }

    @Test fun timestampsRoundTrip() {
        val t = Instant.parse("2024-03-05T06:07:08.123456Z")
        assertEquals("2024-03-05T06:07:08.123456Z", TimestampFormat.format(t))
        // Microsecond stamps parse back to the same epoch millis, but a seconds-only stamp gives
        // null.
        assertEquals(t.toEpochMilli(), TimestampFormat.parseEpochMillis(TimestampFormat.format(t)))
        assertNull(TimestampFormat.parseEpochMillis(TimestampFormat.formatSeconds(t)))
    }

    @Test fun numberAndSpeedFormatting() {
        assertEquals("12.00", Fmt.rtt(12.0))
        // Small speeds keep one decimal and larger ones are whole: 4.54 gives 4.5 and 76.4 gives
        // 76.
        assertEquals("4.5", formatSpeedMbps(4.54))
        assertEquals("76", formatSpeedMbps(76.4))
        // displayMbps prefers a sustained_disp_mbps note over the raw value, and returns null for
        // a row noted with an error.
        assertEquals(50.5, row("throughput_down", mbps = "40", notes = "sustained_disp_mbps=50.5").displayMbps()!!, 0.0)
        assertNull(row("throughput_down", mbps = "40", notes = "error=timeout").displayMbps())
    }

    @Test fun headlinePoolKeepsTcpWhenBothArmsSeen() {
        val pool = HeadlineRatesPool()
        pool.ingest(row("throughput_down", mbps = "50", notes = "arm=tcp"))
        pool.ingest(row("throughput_down", mbps = "80", notes = "arm=quic"))
        pool.ingest(row("throughput_down", mbps = "90", target = HeadlineRates.AKAMAI_TARGET))
        pool.ingest(row("throughput_up", mbps = "30", notes = "arm=tcp"))
        // With both tcp and quic arms seen, only tcp counts, and the Akamai target row stays out
        // of the pool.
        assertEquals(listOf(50.0), pool.downloadValues())
        assertEquals(listOf(30.0), pool.uploadValues())
    }

    @Test fun suggestionsMergeHistoryAndPresets() {
        // History matches for ho come first and presets after. A preset that differs from a
        // history entry only in case is dropped, and Cafe does not match.
        assertEquals(listOf("Home fiber", "Hotel lobby", "Hotel WiFi"),
            SuggestionMerger.merge(listOf("Home fiber", "Hotel lobby", "Cafe"), listOf("Hotel WiFi", "home fiber"), "ho"))
    }

    @Test fun placeNameFromGeocoderParts() {
        // The first case leaves out the country, the second drops the repeated Paris, and all
        // nulls fall back to Current Location.
        assertEquals("Eiffel Tower, Paris, Île-de-France", PlaceName.format("Eiffel Tower", "Paris", null, "Île-de-France", "France"))
        assertEquals("Paris, France", PlaceName.format("Paris", "Paris", null, null, "France"))
        assertEquals("Current Location", PlaceName.format(null, null, null, null, null))
    }

    @Test fun privacyTransformOfCsvNotes() {
        val line = "$ts,wifi,t,,,,,,,,ssid=Cafe Wifi rssi=-60 h1=10.0.0.1"
        val h = PrivacyTransform::hash
        // HASH replaces the ssid and the h1 address with hashes and leaves rssi as it is. OMIT
        // drops the ssid token and masks the address as *.*.*.*.
        assertEquals("$ts,wifi,t,,,,,,,,ssid=${h("Cafe Wifi")} rssi=-60 h1=${h("10.0.0.1")}",
            PrivacyTransform.anonymizeCsv(line, PrivacyMode.HASH))
        assertEquals("$ts,wifi,t,,,,,,,,rssi=-60 h1=*.*.*.*", PrivacyTransform.anonymizeCsv(line, PrivacyMode.OMIT))
        // A private value ends where a stall, skip or hop token begins.
        val hops = "$ts,wifi,t,,,,,,,,network=Cafe Guest stalled=1 skipped=late h1=10.0.0.2"
        // The multi-word network value ends at stalled=, so the stall and skip tokens survive.
        assertEquals("$ts,wifi,t,,,,,,,,stalled=1 skipped=late h1=*.*.*.*", PrivacyTransform.anonymizeCsv(hops, PrivacyMode.OMIT))
        // A hash is h: followed by twelve lowercase hex digits.
        assertTrue(h("x").matches(Regex("h:[0-9a-f]{12}")))
    }

    private fun meta(autoUpload: Boolean, privacy: PrivacyMode = PrivacyMode.INCLUDE) = MetaJson.build(MetaJson.Input(
        captureId = "wm-1", file = "f.csv", dateIso = ts, clientVersion = "1.0", uploaderId = "u",
        uploadTimestampIso = ts, fileSizeBytes = 10, compressedSizeBytes = 5, location = "Cafe", networkType = "wifi",
        privacy = privacy, cumulativeBytes = 0, metered = false, thermalStatus = "none", batterySaver = false,
        privateDnsMode = "off", autoUpload = autoUpload,
    ))

    @Test fun metaJsonOptOutReadBackByMetaFlags() {
        val text = meta(autoUpload = false, privacy = PrivacyMode.HASH)
        val o = json(text)
        assertEquals("false", o["auto_upload"]!!.jsonPrimitive.content)
        // Under HASH, the meta name is the hash of the location and the network type joined by an
        // em dash.
        assertEquals(PrivacyTransform.hash("Cafe — wifi"), o["name"]!!.jsonPrimitive.content)
        assertEquals("hash", o["upload_privacy"]!!.jsonPrimitive.content)
        assertTrue(MetaFlags.autoUploadOptedOut(text))
        assertFalse(MetaFlags.autoUploadOptedOut(meta(autoUpload = true)))
    }

    @Test fun calibrationModelStamp() {
        // The preflight stamp appends cal_model to notes that carry dl_cap_mb, and leaves a plain
        // ping row's empty notes empty.
        assertEquals("dl_cap_mb=50 cal_model=preflight",
            Methodology.stampCalModel(row("throughput_down", notes = "dl_cap_mb=50"), true).notes)
        assertEquals("", Methodology.stampCalModel(row("ping"), true).notes)
    }

    @Test fun notesTokens() {
        // token returns everything after the key's first equals sign, so b=x=y yields x=y. value
        // quotes a string that contains a space.
        assertEquals("x=y", NoteFormat.token("a=1 b=x=y", "b"))
        assertEquals("\"a b\"", NoteFormat.value("a b"))
    }

    @Test fun netflixCard() {
        // With no value, the card reads Unavailable when the third flag is true and is absent when
        // it is false. A throttled 0.35 shows the Throttled subtitle.
        assertEquals(NetflixResult.Card(5.0, "Mbps", "~1080p"), NetflixResult.card(5.0, null, true))
        assertEquals("Throttled", NetflixResult.card(0.35, null, true, throttled = true)!!.subtitle)
        assertEquals(NetflixResult.Card(null, "", "Unavailable"), NetflixResult.card(null, null, true))
        assertNull(NetflixResult.card(null, null, false))
    }

    @Test(expected = IllegalArgumentException::class) fun hostedVideoNotesContract() {
        // The output puts phase first whatever the map order. The next call, with elapsed_ms under
        // SAMPLE_KEYS, throws the IllegalArgumentException the test expects, so the first
        // assertion must pass before it.
        assertEquals("phase=F bytes=10", HostedVideoKeys.notes(mapOf("bytes" to "10", "phase" to "F")))
        HostedVideoKeys.notes(mapOf("elapsed_ms" to "1"), HostedVideoKeys.SAMPLE_KEYS)
    }

    @Test fun heavyExtrasAccounting() {
        val extras = HeavyExtras()
        // A thermal pause blocks the extras and reports thermal once. A repeat reports no change,
        // clearing it resumes with resumed, and one start shows 1/3.
        assertEquals(HeavyExtras.Decision(false, "thermal"), extras.decide(HeavyExtras.pauseReason(true, true)))
        assertEquals(HeavyExtras.Decision(false, null), extras.decide("thermal"))
        assertEquals(HeavyExtras.Decision(true, "resumed"), extras.decide(null))
        extras.started()
        assertEquals("1/3", extras.note)
    }

    @Test fun waveBudgetGatesCloudflare() {
        val budget = WaveBudget(budgetBytes = 100, waveSeconds = 10)
        budget.maybeReset(0)
        budget.record(WaveBudget.parseBytesNote("arm=tcp bytes=100"))
        // Spending the whole 100-byte budget makes Cloudflare skip but not Akamai. A reset at 10
        // 000 ms, one 10 s wave later, zeroes the spent bytes.
        assertTrue(budget.skips("cloudflare"))
        assertFalse(budget.skips("akamai"))
        budget.maybeReset(10_000)
        assertEquals(0L, budget.spentBytes)
    }

    @Test fun lightningStepperFill() {
        val p = LightningProgress()
            .apply(0.0, Event.Start(Id.STARTUP))
            .apply(2.0, Event.Finish(Id.STARTUP))
            .apply(2.0, Event.Start(Id.SPEED1, clockS = 10.0))
            .apply(7.0, Event.PhaseChange(Id.SPEED1, LightningProgress.Phase.UPLOAD))
            .apply(8.0, Event.Late)
        // The Late event marks the video stop as skipped and leaves Done pending.
        assertEquals(0.7, p.fill(p.current!!, 11.0), 1e-9)
        assertEquals(LightningProgress.Status.SKIPPED, p.stops.first { it.id == Id.VIDEO }.status)
        assertEquals(LightningProgress.Status.PENDING, p.stops.first { it.id == Id.DONE }.status)
    }

    @Test fun honeycombFillsThenFadesAGeneration() {
        // A fixed seed makes the layout repeatable. Sixty fills complete a generation, and the
        // sixty-first starts generation 1 and leaves 59 cells faded.
        val grid = HoneyGrid(Random(1))
        grid.retarget(60)
        grid.layoutCells(100.0, 50.0)
        assertEquals(60, grid.cells.size)
        repeat(61) { grid.fillNext(QualityRating.GOOD, false) }
        assertEquals(1, grid.generation)
        assertEquals(59, grid.cells.count { it.faded })
    }

    @Test fun shareGateWording() {
        // Error codes become wording: http_503 reads as a server error, and a not-uploaded reason
        // appears in parentheses. A missing CSV counts as uploaded even when opted out.
        assertTrue(shareStatus(UploadState.PENDING, "http_503").message.contains("server error"))
        assertTrue(shareStatus(UploadState.PENDING, NOT_UPLOADED_PREFIX + "too_big").message.contains("(too_big)"))
        assertEquals(UploadState.UPLOADED, deriveUploadState(csvPresent = false, optedOut = true))
        assertEquals(PowerState.FULL, PowerState.of(plugged = true, full = true))
    }

    @Test fun ratingMarkerBody() {
        val o = json(RatingMarker.body("wm-1", RatingState.SUBMITTED, 4, "geo", ts, "3.9"))
        assertEquals("4", o["rating"]!!.jsonPrimitive.content)
        assertEquals("submitted", o["state"]!!.jsonPrimitive.content)
        assertEquals(JsonNull, o["cause_partition"])
        // A rating of 6 is written as JSON null.
        assertEquals(JsonNull, json(RatingMarker.body("wm-1", RatingState.SUBMITTED, 6))["rating"])
    }

    @Test fun releaseManifestOffer() {
        val url = "https://downloads.example/download/android/app.apk"
        val m = AppUpdate.parse("""{"latest":"0.1.26","latest_build":29,"minimum_build":20,"download_url":"$url"}""")!!
        // Build 28 gets an optional offer, build 19 is below minimum_build 20 and gets a required
        // one, and build 29 gets none.
        assertEquals(UpdateOffer("0.1.26", 29, url, false, null), m.offerFor(28))
        assertTrue(m.offerFor(19)!!.required)
        assertNull(m.offerFor(29))
    }
}
