package com.belreno.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.belreno.android.model.QualityRating
import com.belreno.android.model.UploadState

/**
 * Each lambda is stored once and shared, and the three empty lambdas make every HistoryContent
 * callback a no-op in previews.
 */
internal object ComposableSingletonsHistoryScreenKt {
    // Background shown behind a history row while it is swiped away
    @JvmField
    var lambda_1: @Composable RowScope.() -> Unit = {
        DeleteBackground()
    }

    // Preview content: a populated history list
    @JvmField
    var lambda_2: @Composable () -> Unit = {
        HistoryContent(
            listOf(
                previewEntry("wm-aaa111", QualityRating.GOOD, UploadState.PENDING, true),
                previewEntry("wm-bbb222", QualityRating.EXCELLENT, UploadState.UPLOADED),
                previewEntry("wm-ccc333", QualityRating.IMPAIRED, UploadState.OPTED_OUT),
            ),
            {},
            {},
            {},
        )
    }

    /**
     * Wraps the populated preview in the app background colour. It reads lambda_2 through its
     * getter at composition, so reassigning lambda_2 changes what this preview shows.
     */
    @JvmField
    var lambda_3: @Composable () -> Unit = {
        Surface(color = WmColor.background, content = ComposableSingletonsHistoryScreenKt.getLambda_2())
    }

    // Preview content: an empty history list
    @JvmField
    var lambda_4: @Composable () -> Unit = {
        HistoryContent(emptyList(), {}, {}, {})
    }

    /**
     * Same background wrapper for the empty list, so HistoryContent's no-entries case can be
     * checked beside the populated one.
     */
    @JvmField
    var lambda_5: @Composable () -> Unit = {
        Surface(color = WmColor.background, content = ComposableSingletonsHistoryScreenKt.getLambda_4())
    }

    internal fun getLambda_1(): @Composable RowScope.() -> Unit {
        return ComposableSingletonsHistoryScreenKt.lambda_1
    }

    internal fun getLambda_2(): @Composable () -> Unit {
        return ComposableSingletonsHistoryScreenKt.lambda_2
    }

    internal fun getLambda_3(): @Composable () -> Unit {
        return ComposableSingletonsHistoryScreenKt.lambda_3
    }

    internal fun getLambda_4(): @Composable () -> Unit {
        return ComposableSingletonsHistoryScreenKt.lambda_4
    }

    internal fun getLambda_5(): @Composable () -> Unit {
        return ComposableSingletonsHistoryScreenKt.lambda_5
    }
}
