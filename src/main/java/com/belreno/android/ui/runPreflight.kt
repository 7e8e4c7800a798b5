package com.belreno.android.ui

import androidx.compose.runtime.MutableState
import com.belreno.android.data.ConnectivityDecision
import com.belreno.android.model.CaptureConfig
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.PrivacyMode

/**
 * A failing preflight counts as PROCEED, so a check error never blocks starting. isChecking clears
 * before the branch, so it is false whether a run starts or a dialog opens.
 */
internal suspend fun runPreflight(onPreflight: suspend () -> ConnectivityDecision, isChecking: MutableState<Boolean>, privacy: PrivacyMode, heavy: Boolean, mode: MutableState<CaptureMode>, location: MutableState<String>, network: MutableState<String>, onCellularOrMetered: () -> Boolean, onStart: (CaptureConfig) -> Unit, dialog: MutableState<PreflightDialog?>) { val decision = runCatching { onPreflight() }.getOrDefault(ConnectivityDecision.PROCEED); isChecking.value = false; when (decision) { ConnectivityDecision.PROCEED -> start(onCellularOrMetered, onStart, dialog, buildConfig(privacy, heavy, mode, location, network)); ConnectivityDecision.CELLULAR -> dialog.value = PreflightDialog.CELLULAR; ConnectivityDecision.NO_INTERNET -> dialog.value = PreflightDialog.NO_INTERNET; ConnectivityDecision.CAPTIVE_PORTAL -> dialog.value = PreflightDialog.CAPTIVE } }
