package com.belreno.android.services

import com.belreno.android.probes.SpeedArmPlan
import kotlinx.coroutines.CompletableDeferred

/**
 * Waits until the egress-arm plan has been decided.
 */
internal suspend fun awaitArmPlan(armPlan: CompletableDeferred<SpeedArmPlan>): SpeedArmPlan = armPlan.await()
