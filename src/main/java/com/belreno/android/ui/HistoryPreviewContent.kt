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
internal object HistoryPreviewContent {
    // Background shown behind a history row while it is swiped away
    @JvmField
    var swipeDeleteBackground: @Composable RowScope.() -> Unit = {
        DeleteBackground()
    }

    // Preview content: a populated history list
    @JvmField
    var populatedHistory: @Composable () -> Unit = {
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
     * Wraps the populated preview in the app background colour. It reads populatedHistory through its
     * getter at composition, so reassigning populatedHistory changes what this preview shows.
     */
    @JvmField
    var populatedHistoryOnBackground: @Composable () -> Unit = {
        Surface(color = WmColor.background, content = HistoryPreviewContent.getPopulatedHistory())
    }

    // Preview content: an empty history list
    @JvmField
    var emptyHistory: @Composable () -> Unit = {
        HistoryContent(emptyList(), {}, {}, {})
    }

    /**
     * Same background wrapper for the empty list, so HistoryContent's no-entries case can be
     * checked beside the populated one.
     */
    @JvmField
    var emptyHistoryOnBackground: @Composable () -> Unit = {
        Surface(color = WmColor.background, content = HistoryPreviewContent.getEmptyHistory())
    }

    internal fun getSwipeDeleteBackground(): @Composable RowScope.() -> Unit {
        return HistoryPreviewContent.swipeDeleteBackground
    }

    internal fun getPopulatedHistory(): @Composable () -> Unit {
        return HistoryPreviewContent.populatedHistory
    }

    internal fun getPopulatedHistoryOnBackground(): @Composable () -> Unit {
        return HistoryPreviewContent.populatedHistoryOnBackground
    }

    internal fun getEmptyHistory(): @Composable () -> Unit {
        return HistoryPreviewContent.emptyHistory
    }

    internal fun getEmptyHistoryOnBackground(): @Composable () -> Unit {
        return HistoryPreviewContent.emptyHistoryOnBackground
    }
}
