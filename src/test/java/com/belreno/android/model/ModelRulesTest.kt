/*
 * Tests that pin the edge rules of the model helpers: the marker and meta JSON builders, the
 * schedule keys read from CSV, the latency chart maths, the mode agenda, the quality tiers,
 * release-manifest parsing, privacy transforms, CSV and id encoding, sample decoding and two
 * counters. Each test builds its input from the fixed timestamp and the row, json and input
 * helpers, then calls one helper directly. JSON output is parsed back into an object, so the
 * checks compare keys and JSON null rather than exact text. The fields are immutable, so the tests
 * share no state and can run in any order.
 */
package com.belreno.android.model

import kotlinx.serialization.json.Json as KJson
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules and edge branches the model jobs rest on, grouped by job. */
@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    /**
     * Fixed UTC timestamp with microsecond digits, used as every row's time and as the meta dates
     * so that any output echoing it is predictable.
     */
    private val ts = "2024-03-05T06:07:08.000000Z"

    /**
     * Fills only the columns the decoders under test read: loss defaults to "0", and rtt, notes
     * and throughput default to empty, so each call changes just the column a case needs.
     */
    private fun row(type: String, rtt: String = "", loss: String = "0", notes: String = "", target: String = "t", mbps: String = "") =
        CsvRow(ts, type, target, rtt, loss, throughputMbps = mbps, notes = notes)

    /**
     * Parses builder output back into a JsonObject; it throws if the text is not a JSON object,
     * which fails the test.
     */
    private fun json(text: String) = KJson.parseToJsonElement(text).jsonObject

    @Test fun markerBodiesKeepArgumentOrderAndWriteUnknownsAsNull() {
        // The last two arguments are positional, so their place alone decides their keys: 12.5
        // must land in gauge_down_mbps and null in the up key checked below.
        val zero = json(MarkerPayloads.heartbeatZero(
            captureId = "wm-1", now = ts, appVersion = "1", platform = "android", success = true,
            msSinceStart = 9, pingSamples = 3, edgeReachable = true, edgeRttMs = Double.NaN, isGeo = null,
            12.5, null,
        ))
        assertEquals("12.5", zero["gauge_down_mbps"]!!.jsonPrimitive.content)
        assertEquals(JsonNull, zero["trusted_up_mbps"])
        // A NaN RTT is written as JSON null rather than as a number, and so is the null isGeo.
        assertEquals(JsonNull, zero["edge_rtt_ms"])
        assertEquals(JsonNull, zero["is_geo"])
        val start = json(MarkerPayloads.start("wm-1", ts, "1", "android", 150, "hash", "Cafe \"5G\"\n", null))
        // Quotes and a newline survive the round trip, so the builder escapes them rather than
        // dropping or breaking on them.
        assertEquals("Cafe \"5G\"\n", start["captured_on"]!!.jsonPrimitive.content)
        assertEquals("\"a\\u0001\\\\\"", Json.quote("a\u0001\\"))
    }

    /**
     * Only the privacy mode, upload rate and observed interface vary between calls; networkType
     * stays null so its key can be checked as absent.
     */
    private fun input(privacy: PrivacyMode, up: Double? = null, iface: String = "unknown") = MetaJson.Input(
        captureId = "wm-1", file = "f.csv", dateIso = ts, clientVersion = "1.0", uploaderId = "u",
        uploadTimestampIso = ts, fileSizeBytes = 10, compressedSizeBytes = 5, location = "Cafe", networkType = null,
        throughputUpMbps = up, privacy = privacy, cumulativeBytes = 0, metered = true, observedInterface = iface,
        thermalStatus = "none", batterySaver = false, privateDnsMode = "off",
    )

    @Test fun metaJsonPrivacyAndOptionalKeys() {
        // Under INCLUDE the location is written as name, while a zero upload rate, the "unknown"
        // interface, the null network type and the auto_upload and upload_privacy keys are all
        // left out.
        val include = json(MetaJson.build(input(PrivacyMode.INCLUDE, up = 0.0)))
        assertEquals("Cafe", include["name"]!!.jsonPrimitive.content)
        assertFalse("upload_privacy" in include || "throughput_up_mbps" in include || "observed_interface" in include)
        assertFalse("auto_upload" in include || "network_type" in include)
        // Under OMIT neither name nor location is written, while a non-zero upload rate and a
        // known interface are.
        val omit = json(MetaJson.build(input(PrivacyMode.OMIT, up = 3.5, iface = "wifi")))
        assertFalse("name" in omit || "location" in omit)
        assertEquals("3.5", omit["throughput_up_mbps"]!!.jsonPrimitive.content)
        assertEquals("wifi", omit["observed_interface"]!!.jsonPrimitive.content)
    }

    @Test fun scheduleKeysComeFromTheCsvSlice() {
        // Ten commas put the key=value text in the notes column; two session_start and two
        // session_end rows test which row of each kind wins.
        val csv = "$ts,session_start,,,,,,,,,mode=standard\r\n$ts,session_start,,,,,,,,,mode=lightning\r\n" +
            "$ts,session_end,,,,,,,,,reason=user\r\n$ts,session_end,,,,,,,,,reason=duration_cap\r\n"
        // The first session_start wins for mode (standard), but the last session_end wins for the
        // reason (duration_cap), which is written under the stop_reason key.
        assertEquals(mapOf("mode" to "standard", "stop_reason" to "duration_cap"), MetaJson.scheduleFromCsv(csv))
        assertEquals("{\"mode\":\"standard\",\"stop_reason\":\"duration_cap\"}", MetaJson.withScheduleKeys("{}", csv))
        // A key already present in the JSON keeps its value, and only the missing stop_reason is
        // added.
        assertEquals("{\"mode\":\"x\",\"stop_reason\":\"duration_cap\"}", MetaJson.withScheduleKeys("{\"mode\":\"x\"}", csv))
    }

    @Test fun latencyChartScaleAndBands() {
        // No samples gives null rather than a result built from zeros.
        assertNull(LatencyChart.percentiles(emptyList()))
        // For the 21 sorted samples 1..21, the second value of the result is exactly the 20th
        // sample.
        assertEquals(20.0, LatencyChart.percentiles((1..21).map { it.toDouble() })!!.second, 1e-9)
        val open = SpeedTestRange(50, null)
        val before = SpeedTestRange(0, 9)
        val after = SpeedTestRange(101, 120)
        val across = SpeedTestRange(5, 20)
        // Against the window 10..100, the open range from 50 and the range 5..20 that crosses the
        // start are kept in input order, while 0..9 ends before the window and 101..120 starts
        // after it.
        assertEquals(listOf(open, across), LatencyChart.visibleRanges(listOf(open, before, after, across), 10, 100))
    }

    @Test fun agendaCutoffAndBackgroundedVideo() {
        val capped = ModeAgenda.lightning()
        // The first call at 0 s with the third argument true starts the agenda; the call at 120 s
        // then returns Late with two SPEEDTEST_CF actions and records the duration cap as the stop
        // reason.
        capped.next(0.0, null, true)
        assertEquals(ModeAgenda.Step.Late(listOf(DiagnosticAction.SPEEDTEST_CF, DiagnosticAction.SPEEDTEST_CF)), capped.next(120.0, null, true))
        assertEquals(MobileSchedule.REASON_DURATION_CAP, capped.getStopReason())
        val bg = ModeAgenda.lightning()
        // With the third argument false, the first step is one bulk speed test and the video slot
        // is left DEFERRED.
        assertEquals(ModeAgenda.Step.Bulk(1, DiagnosticAction.SPEEDTEST_CF), bg.next(0.0, null, false))
        assertEquals(HostedVideoSlotKind.DEFERRED, bg.getPendingVideoSlot())
        bg.next(20.0, 20.0, false)
        assertEquals(ModeAgenda.Step.Substitute(45.0), bg.next(40.0, 40.0, false))
        val unplayed = ModeAgenda.UnplayedVideo(HostedVideoSlotKind.DEFERRED, "backgrounded")
        // At 60 s the agenda ends and reports the deferred video as unplayed with reason
        // backgrounded; the next call returns Done(null), so that report is given only once.
        assertEquals(ModeAgenda.Step.Done(unplayed), bg.next(60.0, 60.0, false))
        assertEquals(ModeAgenda.Step.Done(null), bg.next(61.0, 60.0, false))
    }

    @Test fun qualityTiers() {
        // The same 650 ms rates GOOD when isGeo is true but BROKEN when it is false, so the
        // latency tiers depend on that flag.
        assertEquals(QualityRating.GOOD, QualityRating.rateLatency(650.0, isGeo = true))
        assertEquals(QualityRating.BROKEN, QualityRating.rateLatency(650.0, isGeo = false))
        assertEquals(QualityRating.EXCELLENT, QualityRating.rateLoss(0.1))
        // With all three inputs null, the overall rating is GOOD rather than a failing tier.
        assertEquals(QualityRating.GOOD, QualityRating.overall(null, null, null))
    }

    @Test fun releaseManifestRejectsBadFields() {
        val url = "https://downloads.example/download/android/app.apk"
        // Each of these manifests breaks one field and must parse to null: latest_build given as a
        // string, a download URL on another host, a blank latest version, and text that is not
        // JSON.
        assertNull(AppUpdate.parse("""{"latest":"1","latest_build":"29","download_url":"$url"}"""))
        assertNull(AppUpdate.parse("""{"latest":"1","latest_build":29,"download_url":"https://evil.example/app.apk"}"""))
        assertNull(AppUpdate.parse("""{"latest":" ","latest_build":29,"download_url":"$url"}"""))
        assertNull(AppUpdate.parse("not json"))
    }

    @Test fun privacyEdgeCases() {
        // A null location stays null under INCLUDE, and OMIT turns a present location into null.
        assertNull(PrivacyTransform.applyMeta(null, PrivacyMode.INCLUDE))
        assertNull(PrivacyTransform.applyMeta("Cafe", PrivacyMode.OMIT))
        // A bound reference, so the expected text is built with the same hash the transform uses.
        val h = PrivacyTransform::hash
        val bssid = "$ts,wifi,t,,,,,,,,bssid=aa:bb rssi=-60"
        // INCLUDE returns a Wi-Fi row with a bssid unchanged.
        assertEquals(bssid, PrivacyTransform.anonymizeCsv(bssid, PrivacyMode.INCLUDE))
        val quoted = "$ts,wifi,t,,,,,,,,\"location=Cafe, Main St rssi=-60\""
        // Under HASH the quoted notes field loses its quotes, the whole location value including
        // its comma and space is hashed as one, and rssi=-60 stays as it was.
        assertEquals("$ts,wifi,t,,,,,,,,location=${h("Cafe, Main St")} rssi=-60", PrivacyTransform.anonymizeCsv(quoted, PrivacyMode.HASH))
    }

    @Test fun csvAndIdEdgeCases() {
        // An empty field is written empty, not as a pair of quotes, while a lone carriage return
        // forces quoting.
        assertEquals("", CsvSerializer.encodeField(""))
        assertEquals("\"a\rb\"", CsvSerializer.encodeField("a\rb"))
        // A negative number gives "0", and a random source that always returns -1 gives "zzz", the
        // top base-36 digit in each of the three places.
        assertEquals("0", CaptureId.base36(-5))
        assertEquals("zzz", CaptureId.randomSuffix { -1 })
        // Repeated trailing slashes on the host collapse to one separator, and the URL ends with a
        // slash.
        assertEquals("https://h.example/c/wm-1/", ResultsUrl.forCapture("wm-1", "https://h.example//"))
    }

    @Test fun probeSampleDecoding() {
        // A dns row with loss "1" decodes as a lost sample.
        assertEquals(true, ProbeSample.from(row("dns", loss = "1"), 0)!!.loss)
        // A non-numeric rtt, a cdn_throughput row marked stalled=1 and a wifi row each decode to
        // null, while throughput_up keeps its Mbps value.
        assertNull(ProbeSample.from(row("tcp", "n/a"), 0))
        assertNull(ProbeSample.from(row("cdn_throughput", mbps = "5", notes = "stalled=1"), 0))
        assertNull(ProbeSample.from(row("wifi", "-60"), 0))
        assertEquals(12.0, ProbeSample.from(row("throughput_up", mbps = "12"), 0)!!.throughputMbps!!, 0.0)
    }

    @Test fun headlineRowsThatDoNotCount() {
        // Rows marked unusable_streams=1, rows marked skipped=late after other notes text, and
        // rows at 0 Mbps are not counted; an akamai fallback row at 9 Mbps still counts.
        assertNull(HeadlineRates.downloadSample(row("throughput_down", mbps = "50", notes = "unusable_streams=1")))
        assertNull(HeadlineRates.uploadSample(row("throughput_up", mbps = "50", notes = "x skipped=late")))
        assertNull(HeadlineRates.downloadSample(row("throughput_down", mbps = "0")))
        assertEquals(9.0, HeadlineRates.downloadSample(row("throughput_down", mbps = "9", target = "akamai", notes = "fallback=1"))!!.mbps, 0.0)
    }

    @Test fun countersAndLatches() {
        // With a 100-byte budget, recording 60, then maybeReset(0), then a negative record leaves
        // the spend at 60, so neither of the last two calls changes it.
        val budget = WaveBudget(budgetBytes = 100)
        budget.record(60)
        budget.maybeReset(0)
        budget.record(-10)
        assertEquals(60L, budget.spentBytes)
        // A ping loss at 0 ms, a udp loss on another target at 12 s, and a ping loss at 3 s after
        // a success at 2 s are none of them suppressed.
        val latch = StartupLossLatch()
        assertFalse(latch.ingest(ProbeSample(0, "ping", "a", true)).suppressedLoss)
        latch.ingest(ProbeSample(2_000, "ping", "a", false, 20.0))
        assertFalse(latch.ingest(ProbeSample(12_000, "udp", "b", true)).suppressedLoss)
        assertFalse(latch.ingest(ProbeSample(3_000, "ping", "a", true)).suppressedLoss)
    }
}
