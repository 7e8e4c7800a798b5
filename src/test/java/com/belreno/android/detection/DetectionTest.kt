package com.belreno.android.detection

import com.belreno.android.model.CsvRow
import com.belreno.android.model.HeadlineRatesPool
import com.belreno.android.model.QualityRating
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live detection: one test per job through LiveState or the detector the app calls, then the rules. */
@RunWith(RobolectricTestRunner::class)
class DetectionTest {
    private val ts = "2024-03-05T06:07:08.000000Z"

    private fun row(type: String, rtt: String = "", loss: String = "0", notes: String = "", target: String = "1.1.1.1", mbps: String = "") =
        CsvRow(ts, type, target, rtt, loss, throughputMbps = mbps, notes = notes)

    private fun LiveState.feedAll(n: Int, row: CsvRow) = repeat(n) { feed(row) }

    @Test fun liveSnapshotAfterPingAndHttpRows() {
        val live = LiveState()
        // Nineteen pings at 20 ms plus one lost ping give 20 samples and 1 loss, and 1/20 is 5%.
        live.feedAll(19, row("ping", "20"))
        live.feed(row("ping", loss = "1"))
        live.feedAll(3, row("http", "80"))
        live.feed(row("tcp", "30"))
        val s = live.snapshot()
        assertEquals(20, s.pingSamples)
        assertEquals(1, s.lossCount)
        assertEquals(5.0, s.lossPct!!, 1e-9)
        // The headline latency is the 20 ms ping figure; the http and tcp rows do not move it.
        assertEquals(20.0, s.headlineLatencyMs!!, 1e-9)
        assertEquals(30.0, s.tcpMs!!, 1e-9)
        assertEquals("other", s.linkClass)
        // The expected rating is IMPAIRED, so 5% loss outweighs the low latency here.
        assertEquals(QualityRating.IMPAIRED, s.quality)
        assertTrue("latency" in s.metricUpdatedAt)
    }

    @Test fun noInternetDetectedThenVetoedByProof() {
        val live = LiveState()
        live.feedAll(5, row("ping", "20"))
        live.feedAll(4, row("http", loss = "1"))
        live.feedAll(4, row("quic", loss = "1"))
        // Pings answer but four http and four quic probes fail, so the snapshot reports no
        // internet.
        assertTrue(live.snapshot().noInternet)
        // A download row that carries a bytes note counts as proof that data flows. It clears
        // noInternet and sets the vetoed flag.
        live.feed(row("throughput_down", mbps = "50", notes = "bytes=1000", target = "cf"))
        val s = live.snapshot()
        assertFalse(s.noInternet)
        assertTrue(s.noInternetVetoed)
        val edge = NoInternetEdge()
        // NoInternetEdge reports only changes: true on the first true, null on a repeat, and false
        // when the value flips back.
        assertEquals(listOf(true, null, false), listOf(edge.update(true), edge.update(true), edge.update(false)))
        assertEquals(NoInternetEdge.REASON_PROOF, NoInternetEdge.offReason(vetoed = true))
    }

    @Test fun geoLinkFromSlowPings() {
        val live = LiveState()
        live.feedAll(10, row("ping", "600"))
        val s = live.snapshot()
        // Ten pings at 600 ms mark the link as geo. The 600 ms median is then judged as geo, which
        // rates it GOOD.
        assertTrue(s.isGeo)
        assertEquals("geo", s.linkClass)
        assertEquals(600.0, s.honestRttMedianMs!!, 1e-9)
        assertEquals(QualityRating.GOOD, s.quality)
    }

    @Test fun icmpFilteredFallsBackToTransportLoss() {
        val live = LiveState()
        live.feedAll(5, row("ping", loss = "1"))
        live.feedAll(9, row("udp", "25"))
        live.feed(row("udp", loss = "1"))
        val s = live.snapshot()
        // Five lost pings make ICMP look filtered, so loss falls back to the transport probes. One
        // lost udp row out of ten gives 10%, while raw ping loss stays at 100% and the headline
        // latency comes from udp at 25 ms.
        assertTrue(s.icmpFiltered)
        assertEquals(10.0, s.icmpFilteredLossPct!!, 1e-9)
        assertEquals(10.0, s.headlineLossPct!!, 1e-9)
        assertEquals(100.0, s.lossPct!!, 1e-9)
        assertEquals(25.0, s.headlineLatencyMs!!, 1e-9)
    }

    @Test fun videoThrottledAndItsTag() {
        val live = LiveState()
        live.feedAll(5, row("ping", "50"))
        live.feed(row("throughput_down", mbps = "40", target = "cf"))
        live.feed(row("cdn_throughput", mbps = "2", target = "netflix_oca"))
        live.feed(row("throughput_down", mbps = "3", target = "akamai"))
        val s = live.snapshot()
        // A 40 Mbps download from cf against 2 Mbps from netflix_oca and 3 Mbps from akamai marks
        // video as throttled. Only the cf row counts as a download test.
        assertTrue(s.videoThrottled)
        assertTrue(s.netflixThrottledTag)
        assertEquals(1, s.downloadTests)
        assertEquals("Filtered network — video throttled", FilteredNetwork.notice(false, s.videoThrottled, isFlight = false))
    }

    @Test fun throttleNeedsATerrestrialLowRttLink() {
        val state = FilteredNetworkState()
        state.ingest(row("cdn_throughput", mbps = "2", target = "netflix_oca"))
        state.ingest(row("throughput_down", mbps = "3", target = "akamai"))
        val own = HeadlineRatesPool().apply { ingest(row("throughput_down", mbps = "40", target = "cf")) }
        // Throttling is judged only on a terrestrial, low-RTT link: a geo link fails, as does a
        // 301 ms median, while 50 ms on a non-geo link passes.
        assertFalse(state.videoThrottled(own, isGeo = true, medianRttMs = 50.0))
        assertFalse(state.videoThrottled(own, isGeo = false, medianRttMs = 301.0))
        assertTrue(state.videoThrottled(own, isGeo = false, medianRttMs = 50.0))
        // Latched: the tag holds while the CDN clamp holds, even when the live rule no longer fires.
        assertTrue(state.throttledTag(own, live = false))
    }

    @Test fun honeycombColorTurnsBrokenWhenStale() {
        val live = LiveState()
        live.feedAll(5, row("ping", "30"))
        val s = live.snapshot()
        // A snapshot older than STALE_CUTOFF_SEC shows as BROKEN in the honeycomb. At one second
        // old it keeps the EXCELLENT rating from its 30 ms pings.
        assertEquals(QualityRating.BROKEN, honeycombColor(s, STALE_CUTOFF_SEC + 1))
        assertEquals(QualityRating.EXCELLENT, honeycombColor(s, 1.0))
    }

    @Test fun proxyPepAndPhantomDetectors() {
        val fast = List(10) { 1.0 }
        // Ten 1.0 ms samples against five 60 ms samples count as proxied, but the same check at
        // 1.5 ms does not.
        assertTrue(IcmpProxyDetector.isProxied(fast, List(5) { 60.0 }))
        assertFalse(IcmpProxyDetector.isProxied(List(10) { 1.5 }, List(5) { 60.0 }))
        assertTrue(PepDetector.compute(List(10) { 10.0 }, List(10) { 49.6 })!!.detected)
        // With nine samples in the first list instead of ten, PepDetector returns null.
        assertNull(PepDetector.compute(List(9) { 10.0 }, List(10) { 60.0 }))
        // A 1.0 ms reply from a public address in the satellite regime is phantom. A private
        // gateway address or a 5.0 ms reply is not.
        assertTrue(PhantomIcmp.isPhantom(1.0, false, "8.8.8.8", satelliteRegime = true, icmpProxied = false))
        assertFalse(PhantomIcmp.isPhantom(1.0, false, "192.168.1.1", satelliteRegime = true, icmpProxied = false))
        assertFalse(PhantomIcmp.isPhantom(5.0, false, "8.8.8.8", satelliteRegime = true, icmpProxied = false))
    }

    @Test fun geoHysteresisAndFloor() {
        // From off, ten samples at 430 ms stay off, ten at 460 ms turn geo on, and seven at 600 ms
        // are not enough. From on, seven at 360 ms keep geo and 350 ms drops it. Ten at 360 ms, or
        // an added list of eight 100 ms samples, also return false.
        assertFalse(GeoDetector.update(false, List(10) { 430.0 }))
        assertTrue(GeoDetector.update(false, List(10) { 460.0 }))
        assertFalse(GeoDetector.update(false, List(7) { 600.0 }))
        assertTrue(GeoDetector.update(true, List(7) { 360.0 }))
        assertFalse(GeoDetector.update(true, List(7) { 350.0 }))
        assertFalse(GeoDetector.update(true, List(10) { 360.0 }))
        assertFalse(GeoDetector.update(true, List(10) { 600.0 }, List(8) { 100.0 }))
    }

    @Test fun fallbackLatchAndGates() {
        assertNull(IcmpFilteredFallback.transportLossFallback(90.0, 10, listOf(5 to 0.0)))
        // The fallback is null at 90% ICMP loss. At 100% it yields 3.1, one decimal, from these
        // per-probe pairs.
        assertEquals(3.1, IcmpFilteredFallback.transportLossFallback(100.0, 5, listOf(6 to 3.14, 4 to 0.0, 10 to 12.0))!!, 1e-9)
        assertEquals(true to 7.0, IcmpFilteredFallback.latch(true, 7.0, null, 99.0, terrestrial = true))
        // The latch keeps true and 7.0 at 99.0 but clears to false and null at 50.0.
        assertEquals(false to null, IcmpFilteredFallback.latch(true, 7.0, null, 50.0, terrestrial = true))
        assertFalse(IcmpFilteredFallback.terrestrialEnough(false, false, false, emptyList(), List(3) { 450.0 }, emptyList(), emptyList()))
        // The boundary sits exactly at 6 000: 5 999 is loaded and 6 000 is not. GatewayLiveness
        // likewise flips between 19 and 20.
        assertTrue(SelfLoad.isLoaded(5_999, false, 1_000))
        assertFalse(SelfLoad.isLoaded(6_000, false, 1_000))
        assertTrue(GatewayLiveness.shouldDisable(20, 0))
        assertFalse(GatewayLiveness.shouldDisable(19, 0))
        assertTrue(FilteredNetwork.quicBlocked(0, 40, 2))
        // In flight, the filtered-network notice is suppressed even with QUIC blocked.
        assertNull(FilteredNetwork.notice(quicBlocked = true, videoThrottled = false, isFlight = true))
        // With an even count, the median averages the two middle values, 2.0 and 3.0, to give 2.5.
        assertEquals(2.5, Percentiles.median(listOf(4.0, 1.0, 3.0, 2.0))!!, 0.0)
    }
}
