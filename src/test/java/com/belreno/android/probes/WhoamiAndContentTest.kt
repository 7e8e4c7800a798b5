/*
 * Checks three decisions by their exact outputs: reading a whoami JSON body into an egress address
 * and two switches, the hosted-video summary notes after a 404 rerun, and the preflight choice
 * between two measured legs. Each test feeds literal inputs and compares exact results, so any
 * change to key names, note order or leg handling surfaces here.
 */
package com.belreno.android.probes

import com.belreno.android.model.HostedVideoKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The whoami reading, the hosted-video summary keys and the preflight decision. */
// In the sandbox: kotlin.random on a plain JVM with android-all on the classpath leaves
// android.os.Build unloadable for the Robolectric tests that follow in the same JVM.
@RunWith(RobolectricTestRunner::class)
class WhoamiAndContentTest {

    @Test
    fun whoamiGivesEgressIpAndSwitches() {
        val body = """{"ip":"203.0.113.7","speedtest_ab":true,"hv_disabled":false}"""
        assertEquals("203.0.113.7", EgressEcho.parse(body))
        assertTrue(EgressEcho.parseSpeedtestAb(body))
        assertEquals(false, EgressEcho.parseHvDisabled(body))
        assertEquals("2001:db8::1", EgressEcho.parse("""{"ip": "2001:db8::1"}"""))
    }

    @Test
    fun whoamiRejectsNonNumericAddresses() {
        // Each input must be rejected: a hostname, three octets, a leading zero, an octet over
        // 255, two "::" runs, and seven IPv6 groups with no "::". The input doubles as the
        // assertion message, so a failure names it.
        for (ip in listOf("example.com", "1.2.3", "01.2.3.4", "1.2.3.256", "1::2::3", "1:2:3:4:5:6:7")) {
            assertNull(ip, EgressEcho.parse("""{"ip":"$ip"}"""))
        }
        // A body with no ip key gives null even when other switches are present.
        assertNull(EgressEcho.parse("""{"speedtest_ab":true}"""))
    }

    @Test
    fun hostedVideoRerunSummaryKeysStayInTheContract() {
        val item = HostedVideoItem("v7", "credit", "CC0")
        val pack = HostedVideoPack("p3", "720p", "", listOf(item), fS = 25, aS = 12)
        val content = HostedVideoContent(pack, HostedVideoSource.WHOAMI, HostedVideoContext.GROUND, { null }, {})
        // The !! asserts that a first drawn run whose master returned 404 does produce a rerun.
        val rerun = content.rerunOn404(content.drawRun().first, masterNotFound = true)!!
        val notes = HostedVideoKeys.notes(content.summaryKeys(HostedVideoPhase.FORCED, rerun))
        // The string fixes both key order and values: hv_404 names the item v7, and the pack's fS
        // and aS show up as hv_f_s and hv_a_s.
        assertEquals("hv_content=v2 hv_rung=720p hv_src=default hv_exp= hv_pack=p3 hv_ctx=ground hv_404=v7 hv_f_s=25 hv_a_s=12", notes)
    }

    @Test
    fun preflightRemeasuresGeoOnceAndKeepsColdReachability() = kotlinx.coroutines.runBlocking {
        var remeasures = 0
        // Terrestrial legs must not call the remeasure lambda; the final count of one shows that
        // only the geo case remeasured.
        val terrestrial = Preflight.decide(Preflight.Legs(30.0, 50.0)) { remeasures++; Preflight.Legs(1.0, 1.0) }
        assertEquals(Preflight.Result(30.0, 30.0, isGeo = false, workerReachable = true), terrestrial)
        // With the first leg missing and 650 ms on the second, the single remeasure supplies 600
        // ms, 650 is kept, and the worker counts as unreachable.
        val geo = Preflight.decide(Preflight.Legs(null, 650.0)) { remeasures++; Preflight.Legs(600.0, 620.0) }
        assertEquals(Preflight.Result(600.0, 650.0, isGeo = true, workerReachable = false), geo)
        assertEquals(1, remeasures)
        // A remeasure with no answers still yields a result, with rttMs falling back to the 650 ms
        // reading.
        assertEquals(650.0, Preflight.decide(Preflight.Legs(null, 650.0)) { Preflight.Legs(null, null) }!!.rttMs, 0.0)
        // With both legs missing the decision is null, whatever the remeasure would return.
        assertNull(Preflight.decide(Preflight.Legs(null, null)) { Preflight.Legs(1.0, 1.0) })
    }
}
