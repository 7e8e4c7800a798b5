package com.belreno.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsHoneycombViewKt {
    /**
     * Preview of HoneycombView with 300L as its first argument, padded by the section spacing.
     */
    @JvmField
    var lambda_1: @Composable () -> Unit = {
        HoneycombView(300L, Modifier.padding(WmSpacing.section))
    }

    /**
     * Draws lambda_1 on the app background colour.
     */
    @JvmField
    var lambda_2: @Composable () -> Unit = {
        Surface(color = WmColor.background, content = ComposableSingletonsHoneycombViewKt.getLambda_1())
    }

    internal fun getLambda_1(): @Composable () -> Unit {
        return ComposableSingletonsHoneycombViewKt.lambda_1
    }

    internal fun getLambda_2(): @Composable () -> Unit {
        return ComposableSingletonsHoneycombViewKt.lambda_2
    }
}
