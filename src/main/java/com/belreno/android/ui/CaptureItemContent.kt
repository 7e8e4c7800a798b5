package com.belreno.android.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.belreno.android.data.CaptureHistoryStore
import com.belreno.android.model.UploadState

/** A single capture row wrapped in a swipe-to-dismiss container. Deleting is refused while
 *  the entry has [UploadState.PENDING] state to prevent deleting a capture mid-upload. */
internal class CaptureItemContent(
    private val items: List<CaptureHistoryStore.Entry>,
    private val context: Context,
    private val onDelete: (CaptureHistoryStore.Entry) -> Unit,
    private val onOpenDetail: (String) -> Unit,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        // The confirm callback is remembered with the swipe state, so it reads the row's latest
        // entry, not the one the row was first composed with.
        val current by rememberUpdatedState(entry)
        val dismissState = rememberSwipeToDismissBoxState(
            confirmValueChange = { value ->
                when {
                    value == SwipeToDismissBoxValue.Settled -> false
                    // Checked when the swipe is confirmed, using the row's latest entry.
                    // Returning false keeps the row in place.
                    current.uploadState == UploadState.PENDING -> {
                        Toast
                            .makeText(context, "Can't delete while upload is pending", Toast.LENGTH_SHORT)
                            .show()
                        false
                    }
                    else -> {
                        // Runs inside the confirm callback, before the dismiss is accepted, for
                        // either swipe direction.
                        onDelete(current)
                        true
                    }
                }
            }
        )
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = { DeleteBackground() },
        ) {
            CaptureRow(entry) { onOpenDetail(entry.summary.captureId) }
        }
    }
}
