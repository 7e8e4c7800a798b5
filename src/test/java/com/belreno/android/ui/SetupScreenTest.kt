/*
 * Hosts SetupScreen alone in the app theme with fake callbacks, to check which dialog each
 * ConnectivityDecision from preflight raises and which CaptureConfig then reaches onStartTest. It
 * also checks how location and network suggestions are filtered and ordered. The class reuses
 * CaptureAppTest's loopback proxy setup and teardown so the activity's network calls stay local.
 */
package com.belreno.android.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import com.belreno.android.MainActivity
import com.belreno.android.data.ConnectivityDecision
import com.belreno.android.model.CaptureConfig
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Setup's rules: what each preflight decision raises, and how suggestions are merged. */
@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic @BeforeClass fun offline() = CaptureAppTest.offline()

        @JvmStatic @AfterClass fun online() = CaptureAppTest.online()
    }

    /**
     * Replaces MainActivity's own content with the composable under test.
     */
    private fun show(content: @Composable () -> Unit) =
        rule.runOnUiThread { rule.activity.setContent { WiFiMonitorTheme(content) } }

    private fun start() = rule.onNodeWithText("Start Test").performScrollTo().performClick()

    @Test fun eachPreflightDecisionRaisesItsDialog() {
        // null makes the preflight throw.
        var decision: ConnectivityDecision? = ConnectivityDecision.NO_INTERNET
        val started = mutableListOf<CaptureConfig>()
        show {
            SetupScreen(
                heavyMode = true,
                isHeavyOnCellular = { true },
                readLastUsed = { "JFK" to "" },
                preflight = { decision ?: error("probe failed") },
                onStartTest = { started += it },
            )
        }
        start()
        rule.onNodeWithText("Capture anyway").performClick()
        // "Capture anyway" on NO_INTERNET starts with the location from readLastUsed.
        assertEquals("JFK", started.single().location)

        decision = ConnectivityDecision.CAPTIVE_PORTAL
        start()
        rule.onNodeWithText("Open browser").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        // Cancelling the captive-portal dialog starts nothing, so the count stays at one.
        assertEquals(1, started.size)

        decision = ConnectivityDecision.CELLULAR
        start()
        rule.onNodeWithText("Run over cellular").performClick()
        assertTrue(started.last().useCellular)

        // A failing preflight counts as PROCEED, and a heavy continuous run on cellular asks first.
        decision = null
        // ∞ selects a continuous run; with heavyMode and isHeavyOnCellular both true, starting
        // asks for "Start Heavy".
        rule.onNodeWithText("∞").performClick()
        start()
        rule.onNodeWithText("Start Heavy").performClick()
        assertEquals(3, started.size)
        assertTrue(started.last().isHeavy)
    }

    @Test fun suggestionsPutRecentHistoryAheadOfPresets() {
        show {
            SetupScreen(recentNetworks = listOf("Home Mesh"), popularNetworks = listOf("Home Depot WiFi", "Delta WiFi"))
        }
        // "dal" matches a location that is not among the given recent or popular networks.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("dal")
        rule.onNodeWithText("DAL 709 JFK-SAN").assertExists()
        val network = rule.onAllNodes(hasSetTextAction())[1]
        // Focused and empty: every candidate as a capsule.
        network.requestFocus()
        rule.onNodeWithText("Delta WiFi").assertExists()
        network.performTextInput("home")
        // Typing "home" drops candidates that do not match.
        rule.onNodeWithText("Delta WiFi").assertDoesNotExist()
        // The recent network is laid out above the matching preset, judged by the top of each
        // node's bounds.
        val recent = rule.onNodeWithText("Home Mesh").getUnclippedBoundsInRoot().top
        assertTrue(recent < rule.onNodeWithText("Home Depot WiFi").getUnclippedBoundsInRoot().top)
    }
}
