/*
 * Robolectric UI tests that drive MainActivity through its Compose tree, then check what reached
 * outside it: values in SettingsStore, intents queued as started services on the shadow
 * application, and activities started for download links. The class hooks switch the test app
 * offline before any test runs and back online after all of them. CaptureBus is reset after each
 * test, so a capture marked running in one test does not carry into the next.
 */
package com.belreno.android

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.belreno.android.data.SettingsStore
import com.belreno.android.model.PrivacyMode
import com.belreno.android.services.CaptureService
import com.belreno.android.ui.CaptureAppTest
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What MainActivity hands on: settings to the store and the service, update offers, notes, Stop. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * createAndroidComposeRule launches the real activity, so the tests see the same composition
     * the app shows.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter rather than a stored value, so it reads the application of whichever
     * activity the rule holds, including after recreate.
     */
    private val app get() = rule.activity.application

    @After fun resetBus() = CaptureBus.reset()

    companion object {
        @JvmStatic @BeforeClass fun offline() = CaptureAppTest.offline()

        @JvmStatic @AfterClass fun online() = CaptureAppTest.online()
    }

    /** Types a location, starts, and accepts the cellular preflight (the host is on cellular). */
    private fun startCapture() {
        // The location goes into the first node with a set-text action, so the test depends on
        // that field coming first in the tree.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Oslo")
        rule.onNodeWithText("Start Test").performScrollTo().performClick()
        rule.onNodeWithText("Run over cellular").performClick()
    }

    @Test fun settingsSwitchesPersistAndReachTheCapture() {
        rule.onNodeWithContentDescription("About").performClick()
        rule.onNodeWithText("Stop after 24 hours").performClick()
        rule.onNodeWithText("Upload captures automatically").performClick()
        rule.onNodeWithText("Hash").performClick()
        val settings = SettingsStore(app)
        // The three clicks turn both switches off and pick the hash privacy mode. The
        // network-change switch is left alone and stays on.
        assertFalse(settings.autoStop24h)
        assertFalse(settings.autoUpload)
        assertTrue(settings.autoStopOnNetworkChange)
        assertEquals(PrivacyMode.HASH, settings.privacy)
        // A new activity reads them back.
        rule.activityRule.scenario.recreate()
        // Recreating the activity proves the switch state is read from storage rather than kept in
        // memory.
        rule.onNodeWithText("Stop after 24 hours").assertIsOff()
        rule.onNodeWithContentDescription("Back").performClick()
        startCapture()
        // nextStartedService removes the oldest queued intent, so each call consumes exactly one
        // service start.
        val start = shadowOf(app).nextStartedService
        // The extras are the inverse of the settings: stop-after-24-hours off becomes NO_LIMIT
        // true, and stop-on-network-change on becomes NO_NETWORK_STOP false. Each default is the
        // opposite of the expected value, so a missing extra fails the assertion.
        assertTrue(start.getBooleanExtra(CaptureService.EXTRA_NO_LIMIT, false))
        assertFalse(start.getBooleanExtra(CaptureService.EXTRA_NO_NETWORK_STOP, true))
        assertFalse(start.getBooleanExtra(CaptureService.EXTRA_AUTO_UPLOAD, true))
    }

    @Test fun updateBannerShowsAnOfferAndDismissesIt() {
        val url = "https://downloads.example/download/android/app-40.apk"
        // The manifest is written straight to the store, and the recreate makes the new activity
        // read it.
        SettingsStore(app).updateManifest = """{"latest":"0.2.0","latest_build":40,"download_url":"$url"}"""
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Download").performClick()
        // Download starts an activity whose data is the manifest's download_url.
        assertEquals(url, shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("Version 0.2.0 is available").assertExists()
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.onNodeWithText("Version 0.2.0 is available").assertDoesNotExist()
        // Dismissing persists the offered build number, 40, in the store.
        assertEquals(40, SettingsStore(app).dismissedUpdateBuild)
    }

    @Test fun noteChipAndStopReachTheService() {
        startCapture()
        // Drains the capture start, so the next intent popped is the note.
        shadowOf(app).nextStartedService
        // Simulates the service reporting a running capture, with a capture id and a start time in
        // epoch seconds. runOnIdle runs it once Compose is idle.
        rule.runOnIdle { CaptureBus.onRunning("wm-note1", System.currentTimeMillis() / 1000, 300, false) }
        rule.onNodeWithText("🐌 Slow").performScrollTo().performClick()
        val note = shadowOf(app).nextStartedService
        assertEquals(CaptureService.ACTION_LOG_NOTE, note.action)
        // The chip shows an emoji label, but the extra carries the sentence "Feels slow".
        assertEquals("Feels slow", note.getStringExtra(CaptureService.EXTRA_NOTE))
        rule.onNodeWithText("Stop").performClick()
        // Two nodes read Stop, and this click targets the one inside the confirmation dialog.
        rule.onNode(hasText("Stop") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(CaptureService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }
}
