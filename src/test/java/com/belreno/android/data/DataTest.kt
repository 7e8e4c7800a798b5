/*
 * Robolectric tests of the data layer run against the real application context, so bundled assets
 * come from the app's assets and settings and files land in that context's storage. Asset loaders
 * feed model helpers, and SettingsStore writes are read back through a second instance.
 * CaptureHistoryStore is checked as it joins summaries with the CSV, meta and upload-error files
 * on disk. The connectivity gate runs under shadowed network capabilities, and the location
 * resolver runs without a granted permission.
 */
package com.belreno.android.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belreno.android.model.CaptureSummary
import com.belreno.android.model.FlightDetector
import com.belreno.android.model.NetworkPresets
import com.belreno.android.model.PrivacyMode
import com.belreno.android.model.UploadState
import com.belreno.android.services.UploadWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** data/ through the app's own context: bundled assets, settings, capture history, gates. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Parses a bundled JSON array asset and takes one string field from every object, in file
     * order.
     */
    private fun texts(asset: String, key: String): List<String> =
        JSONArray(BundledAssets.readText(ctx, asset)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString(key) } }

    @Test fun airlineAssetGivesPresetsInRegionOrder() {
        val ssids = AirlineAssets.loadPresetSsids(ctx)
        // Only the first four SSIDs are pinned, so entries added further down the asset do not
        // break the test.
        assertEquals(listOf("AA-Inflight", "DeltaWiFi.com", "United_Wi-Fi", "ACWiFi"), ssids.take(4))
        val presets = NetworkPresets.popular(ssids)
        // popular puts the generic categories first, then includes every SSID from the asset.
        assertEquals(NetworkPresets.genericCategories, presets.take(NetworkPresets.genericCategories.size))
        assertTrue(presets.containsAll(ssids))
    }

    @Test fun flightDetectedFromBundledAirlineData() {
        val data = AirlineAssets.loadAirlineData(ctx)
        // A lowercase SSID still counts as a flight network.
        assertTrue(FlightDetector.isFlight("united_wi-fi", "", data))
        // A flight number in the second argument marks a flight, but an unrelated code inside a
        // room label does not.
        assertTrue(FlightDetector.isFlight("Guest", "on BA 117", data))
        assertFalse(FlightDetector.isFlight("Home WiFi", "Kitchen", data))
        assertFalse(FlightDetector.isFlight("Guest", "Room UA12345", data))
        // With the same SSID, the third argument decides the outcome: 120.0 yields EAN and 250.0
        // yields no provider.
        assertEquals("EAN", FlightDetector.provider("BA Wi-Fi", "", 120.0, data))
        assertNull(FlightDetector.provider("BA Wi-Fi", "", 250.0, data))
    }

    @Test fun triviaAssetsGiveFactsAndAppreciations() {
        // The aviation and physics facts together are the texts expected only when isFlight is
        // set.
        val flightOnly = texts(BundledAssets.AVIATION_FACTS, "fact") + texts(BundledAssets.PHYSICS_FACTS, "fact")
        val appreciations = TriviaAssets.loadAppreciations(ctx)
        val allowed = appreciations.filter { it.category != "long_run" }.map { it.message }
        val trivia = TriviaAssets.load(ctx, durationSecs = 120.0)
        // For a 120-second ground capture, the first four draws are neither flight facts nor
        // appreciations. The fifth draw is an appreciation outside the long_run category.
        repeat(4) { assertFalse(trivia.next() in flightOnly + appreciations.map { a -> a.message }) }
        assertTrue(trivia.next() in allowed)
        val inFlight = TriviaAssets.load(ctx, durationSecs = null, isFlight = true)
        // Two hundred draws give the in-flight deck room to produce at least one flight fact
        // without fixing its order.
        assertTrue((1..200).map { inFlight.next() }.any { it in flightOnly })
    }

    @Test fun settingsRoundTrip() {
        val settings = SettingsStore(ctx)
        settings.privacy = PrivacyMode.HASH
        settings.autoUpload = false
        // addNetwork trims, drops blanks and skips duplicates, so these four inputs leave a and b.
        listOf("a", " b ", "a", "").forEach(settings::addNetwork)
        settings.recordLastCapture("Cafe", "Guest", nowMillis = 1_000)
        val again = SettingsStore(ctx)
        assertEquals(PrivacyMode.HASH, again.privacy)
        assertFalse(again.autoUpload)
        // autoStop24h was never set, so this checks that its default is true.
        assertTrue(again.autoStop24h)
        assertEquals(listOf("a", "b"), again.networkHistory())
        // The prefill is offered 1 s after recording but not 3 600 001 ms after. Once recalled or
        // expired it stays gone, since the last call at 2 000 ms returns null.
        assertEquals("Cafe" to "Guest", again.recallPrefill(nowMillis = 2_000))
        assertNull(again.recallPrefill(nowMillis = 1_000 + 3_600_001))
        assertNull(again.recallPrefill(nowMillis = 2_000))
    }

    /**
     * The median latency is NaN so the test can see how NaN is stored and read back.
     */
    private fun summary(id: String, startedAt: Long) = CaptureSummary(
        captureId = id, filename = "$id.csv", startedAtEpochMs = startedAt, durationSeconds = 60, mode = "standard",
        location = "Cafe", network = "Guest", pingCount = 10, lossCount = 1, medianLatencyMs = Double.NaN,
        lastDownloadMbps = 40.0, lastUploadMbps = null, isGeo = true, isTruncated = false, qualityRating = "GOOD",
    )

    @Test fun captureHistoryUpsertListDelete() {
        val a = summary("a", 1_000)
        val b = summary("b", 2_000)
        CaptureHistoryStore.upsert(ctx, a)
        CaptureHistoryStore.upsert(ctx, b)
        // Upserting the same id replaces the entry rather than adding one, so the ping count of 20
        // wins.
        CaptureHistoryStore.upsert(ctx, b.copy(pingCount = 20))
        File(ctx.filesDir, "a.csv").writeText("x")
        // A meta file with auto_upload false marks a as opted out of upload.
        File(ctx.filesDir, "a.csv.meta.json").writeText("{\"auto_upload\":false}")
        File(ctx.filesDir, "b.csv").writeText("x")
        // An upload-error file beside b's CSV gives b the PENDING state with that error text.
        UploadWorker.uploadErrorFile(ctx, "b.csv").writeText("http_503")
        val entries = CaptureHistoryStore.entries(ctx)
        // Entries come back newest first by start time.
        assertEquals(listOf("b", "a"), entries.map { it.summary.captureId })
        assertEquals(20, entries[0].summary.pingCount)
        assertEquals(UploadState.PENDING to "http_503", entries[0].uploadState to entries[0].uploadError)
        assertEquals(UploadState.OPTED_OUT, entries[1].uploadState)
        // The NaN median comes back as null.
        assertNull(entries[1].summary.medianLatencyMs)
        assertTrue(entries[1].summary.isGeo)
        CaptureHistoryStore.delete(ctx, a)
        assertFalse(File(ctx.filesDir, "a.csv").exists() || File(ctx.filesDir, "a.csv.meta.json").exists())
        File(ctx.filesDir, "b.csv").delete()
        // With b's CSV deleted, its state reads UPLOADED, because a missing CSV is taken to mean
        // it was uploaded.
        assertEquals(listOf(UploadState.UPLOADED), CaptureHistoryStore.entries(ctx).map { it.uploadState })
    }

    @Test fun connectivityGateStopsOnPureCellularWithoutProbing() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val gate = ConnectivityGate(ctx)
        // With only the cellular transport present, preflight decides CELLULAR.
        assertEquals(ConnectivityDecision.CELLULAR, runBlocking { gate.preflight() })
        assertTrue(gate.onCellular() && gate.onCellularOrMetered())
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        assertEquals(true to false, gate.currentTransports())
        // Wi-Fi without NOT_METERED still counts as metered, and adding that capability clears it.
        assertTrue(gate.onCellularOrMetered())
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        assertFalse(gate.onCellularOrMetered())
    }

    @Test fun locationWithoutPermissionIsDenied() {
        val states = mutableListOf<LocationResolveState>()
        LocationResolver(ctx).resolve { states += it }
        // Without location permission, the resolver reports Denied exactly once and no other
        // state.
        assertEquals(listOf(LocationResolveState.Denied), states)
    }
}
