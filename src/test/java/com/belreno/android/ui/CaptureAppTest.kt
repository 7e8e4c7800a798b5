/*
 * Drives MainActivity's Compose screens under Robolectric: starting a capture from setup, the
 * history list and its swipe-to-delete, a capture's detail, the post-capture rating and results,
 * and transient capture events. Tests feed state in by writing CSVs and history entries through
 * CaptureHistoryStore or by calling CaptureBus directly. They read outcomes from the semantics
 * tree, the service intent Robolectric recorded, the latest toast and files under filesDir. For
 * the whole class, JVM HTTP and HTTPS go through a loopback socket that closes every connection,
 * and CaptureBus is reset after each test so events from one test do not reach the next. The
 * Compose main clock is advanced by hand wherever the screens move on by time.
 */
package com.belreno.android.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.belreno.android.CaptureBus
import com.belreno.android.MainActivity
import com.belreno.android.data.CaptureHistoryStore
import com.belreno.android.model.CaptureEvent
import com.belreno.android.model.CaptureSummary
import com.belreno.android.model.UploadState
import com.belreno.android.services.CaptureService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The capture screens as a user reaches them from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class CaptureAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read through the rule on each use, since every test gets its own activity.
     */
    private val app get() = rule.activity.application

    @After fun resetBus() = CaptureBus.reset()

    companion object {
        /** HTTP(S) goes to a loopback proxy that hangs up, so the app's update check stays local. */
        @JvmStatic @BeforeClass fun offline() {
            // Port 0 with a backlog of 50, bound only to loopback.
            val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            // Each connection is closed as soon as it is accepted, so a proxied request fails at
            // once instead of reaching the network; the daemon thread does not keep the JVM alive.
            thread(isDaemon = true) { while (true) proxy.accept().close() }
            for (scheme in listOf("http", "https")) {
                System.setProperty("$scheme.proxyHost", "127.0.0.1")
                System.setProperty("$scheme.proxyPort", proxy.localPort.toString())
            }
        }

        /** The test classes share one JVM: later ones reach the stand-ins directly again. */
        @JvmStatic @AfterClass fun online() {
            for (scheme in listOf("http", "https")) {
                System.clearProperty("$scheme.proxyHost")
                System.clearProperty("$scheme.proxyPort")
            }
        }
    }

    /** Types a location, starts, and accepts the cellular preflight (the host is on cellular). */
    private fun startCapture(location: String) {
        // The first text field on setup is the location.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(location)
        rule.onNodeWithText("Start Test").performScrollTo().performClick()
        // Needed because the preflight on this host reports cellular and asks before starting.
        rule.onNodeWithText("Run over cellular").performClick()
    }

    /**
     * Only the id, place and truncated flag vary; the detail test reads the 300-second duration,
     * "Standard" mode and 240 pings back from the screen.
     */
    private fun summary(id: String, place: String, truncated: Boolean = false) =
        CaptureSummary(id, "wifi_capture_$id.csv", 1_770_000_000_000L, 300, "Standard", place, "", 240, 2, 40.0, 80.0, 20.0, false, truncated, "GOOD")

    /**
     * The CSV name matches the summary's file name, which is how the screens tie a pending upload
     * to its entry.
     */
    private fun store(id: String, place: String, csv: Boolean, truncated: Boolean = false) {
        // A CSV still on the device means its upload is pending.
        if (csv) File(app.filesDir, "wifi_capture_$id.csv").writeText("timestamp_utc\n")
        CaptureHistoryStore.upsert(app, summary(id, place, truncated))
    }

    /** History and the detail load the store off the main thread: waits until [text] is on screen. */
    private fun awaitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun setupStartHandsTheTypedConfigToTheService() {
        // Picking 30m is what yields the EXTENDED mode asserted below; the second text field takes
        // the network.
        rule.onNodeWithText("30m").performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Gate 4")
        startCapture("JFK T4")
        // nextStartedService hands back the intent the screen passed to startService.
        val intent = shadowOf(app).nextStartedService
        assertEquals("EXTENDED", intent.getStringExtra(CaptureService.EXTRA_MODE))
        assertEquals("JFK T4", intent.getStringExtra(CaptureService.EXTRA_LOCATION))
        assertEquals("Gate 4", intent.getStringExtra(CaptureService.EXTRA_NETWORK))
        assertTrue(intent.getBooleanExtra(CaptureService.EXTRA_USE_CELLULAR, false))
        // Auto-stop after 24 h is on by default, so the service keeps its limit.
        assertEquals(false, intent.getBooleanExtra(CaptureService.EXTRA_NO_LIMIT, true))
        rule.onNodeWithText("Stop").assertExists()
    }

    @Test fun historyListsTheStoreAndSwipeDeletesUnlessPending() {
        store("wm-up1", "Lisbon", csv = false)
        store("wm-pend1", "Oslo", csv = true)
        rule.onNodeWithContentDescription("History").performClick()
        // Only Oslo has a CSV on the device, so the count is one.
        awaitText("↑ 1 capture awaiting upload")
        rule.onNodeWithText("Oslo").performTouchInput { swipeLeft() }
        rule.waitForIdle()
        assertEquals("Can't delete while upload is pending", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Lisbon").performTouchInput { swipeLeft() }
        // Polls the store for up to 5 s until the delete has been written.
        rule.waitUntil(5_000) { CaptureHistoryStore.entries(app).size == 1 }
        rule.onNodeWithText("Lisbon").assertDoesNotExist()
        assertEquals("wm-pend1", CaptureHistoryStore.entries(app).single().summary.captureId)
    }

    @Test fun historyRowRefusesDeleteOnceItsUploadTurnsPending() {
        // A state list lets the test change the entry after the row is composed.
        val list = mutableStateListOf(CaptureHistoryStore.Entry(summary("wm-late1", "Oslo"), UploadState.UPLOADED))
        val deleted = mutableListOf<CaptureHistoryStore.Entry>()
        // Replaces the activity's content with HistoryContent alone; the fourth callback records
        // deletions.
        rule.runOnUiThread { rule.activity.setContent { HistoryContent(list, {}, {}, { deleted += it }) } }
        rule.onNodeWithText("Oslo").assertExists()
        // Turning the entry PENDING after first composition checks that the swipe reads the row's
        // current state, not the state it was drawn with.
        rule.runOnIdle { list[0] = list[0].copy(uploadState = UploadState.PENDING) }
        rule.onNodeWithText("Oslo").performTouchInput { swipeLeft() }
        rule.waitForIdle()
        assertEquals("Can't delete while upload is pending", ShadowToast.getTextOfLatestToast())
        assertTrue(deleted.isEmpty())
    }

    @Test fun detailShowsAFinishedCaptureOpenedFromHistory() {
        store("wm-det1", "Lisbon", csv = false, truncated = true)
        rule.onNodeWithContentDescription("History").performClick()
        awaitText("Lisbon")
        rule.onNodeWithText("Lisbon").performClick()
        awaitText("wm-det1")
        rule.onNodeWithText("wm-det1").assertExists()
        rule.onNodeWithText("Capture was interrupted").assertExists()
        rule.onNodeWithText("300s · Standard · 240 pings").assertExists()
        rule.onNodeWithText("✓ Uploaded — ready to share").assertExists()
    }

    @Test fun celebrationRatingParksAMarkerThenResultsShowTheCapture() {
        startCapture("Oslo")
        rule.runOnIdle {
            // Reports the capture as running, with its start time in epoch seconds, before
            // finishing it so the screen follows the same order as a real run.
            CaptureBus.onRunning("wm-rate1", System.currentTimeMillis() / 1000, 300, false)
            CaptureBus.onFinished("wm-rate1", previewSnapshot(), "wifi_capture_wm-rate1.csv")
        }
        // The stat reveal runs first; the rating card follows it.
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("Skip").assertExists()
        rule.onNodeWithContentDescription("Good — 4 of 5").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        // The rating is parked as a file named <capture id>__rating.json in the outbox folder.
        val marker = File(app.filesDir, "outbox/wm-rate1__rating.json")
        rule.waitUntil(5_000) { marker.exists() }
        assertTrue(marker.readText().contains("\"state\":\"submitted\""))
        assertTrue(marker.readText().contains("\"rating\":4"))
        // The thank-you advances to the results.
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Results").assertExists()
        rule.onNodeWithText("wm-rate1").assertExists()
        // More than one node reads "Download", so the first is taken.
        rule.onAllNodesWithText("Download")[0].assertExists()
        rule.onNodeWithText("New Test").performScrollTo().performClick()
        rule.onNodeWithText("Start Test").assertExists()
    }

    @Test fun captureEventShowsUntilItsExpiry() {
        val text = "WiFi lost — continuing capture"
        // The event expires 3 s from now.
        CaptureBus.emitEvent(CaptureEvent(text, expiryEpochMs = System.currentTimeMillis() + 3_000))
        rule.onNodeWithText(text).assertExists()
        // Advancing 4 s, past the expiry, must remove it.
        rule.mainClock.advanceTimeBy(4_000)
        rule.onNodeWithText(text).assertDoesNotExist()
    }
}
