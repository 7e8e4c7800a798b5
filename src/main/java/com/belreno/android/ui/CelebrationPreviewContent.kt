/*
 * Holds six composable lambdas, each rendering CelebrationScreen with a fixed state from
 * celebrationPreviewState, two no-op callbacks and a final true argument.
 */
package com.belreno.android.ui

import androidx.compose.runtime.Composable

internal object CelebrationPreviewContent {
  /**
   * Both callbacks discard their input, so interaction changes nothing here.
   */
  internal val superior: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(12.0, 0.05, 260.0, 120.0),
      { _, _, _ -> },
      {},
      true
    )
  }
  internal val excellent: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(35.0, 0.2, 150.0, 30.0),
      { _, _, _ -> },
      {},
      true
    )
  }
  /**
   * Only variant passing a fifth argument, true, to celebrationPreviewState.
   */
  internal val fairGeo: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(640.0, 0.8, 24.0, 3.5, true),
      { _, _, _ -> },
      {},
      true
    )
  }
  internal val impaired: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(320.0, 6.0, 5.0, 0.7),
      { _, _, _ -> },
      {},
      true
    )
  }
  internal val broken: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(700.0, 15.0, 1.0, 0.2),
      { _, _, _ -> },
      {},
      true
    )
  }
  /**
   * Passes null for all four numeric values, false as the fifth argument and true as a sixth.
   */
  internal val noInternet: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(null, null, null, null, false, true),
      { _, _, _ -> },
      {},
      true
    )
  }
}
