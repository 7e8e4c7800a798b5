package com.belreno.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

object `ComposableSingletons$ActivityTickerKt` {
  /**
   * Mono entries get the secondary label colour and the mono font; others keep the default family
   * (null). One line with ellipsis keeps long ticker text from wrapping.
   */
  internal val lambda_1: @Composable (TickerDisplay) -> Unit = { d ->
    Text(
      text = d.text,
      color = if (d.mono) WmColor.secondaryLabel else WmColor.onBackground,
      fontSize = 13.sp,
      fontFamily = if (d.mono) WmType.mono else null,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1
    )
  }
  internal val lambda_2: @Composable () -> Unit = {
    ActivityTicker(Modifier.padding(WmSpacing.section))
  }
  /**
   * The ticker sits on the background-coloured Surface, padded by the section spacing from
   * lambda_2.
   */
  internal val lambda_3: @Composable () -> Unit = {
    Surface(
      color = WmColor.background,
      content = lambda_2
    )
  }
}

object `ComposableSingletons$CelebrationScreenKt` {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(
      text = "Skip",
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }
  /**
   * These previews differ only in the arguments to celebrationPreviewState. Their callbacks are
   * no-ops, so taps in a preview do nothing.
   */
  internal val lambda_2: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(12.0, 0.05, 260.0, 120.0),
      { _, _, _ -> },
      {},
      true
    )
  }
  internal val lambda_3: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(35.0, 0.2, 150.0, 30.0),
      { _, _, _ -> },
      {},
      true
    )
  }
  internal val lambda_4: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(640.0, 0.8, 24.0, 3.5, true),
      { _, _, _ -> },
      {},
      true
    )
  }
  internal val lambda_5: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(320.0, 6.0, 5.0, 0.7),
      { _, _, _ -> },
      {},
      true
    )
  }
  internal val lambda_6: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(700.0, 15.0, 1.0, 0.2),
      { _, _, _ -> },
      {},
      true
    )
  }
  /**
   * All four numeric values are null here, so this preview shows the screen with none of them set.
   */
  internal val lambda_7: @Composable () -> Unit = {
    CelebrationScreen(
      celebrationPreviewState(null, null, null, null, false, true),
      { _, _, _ -> },
      {},
      true
    )
  }
}
