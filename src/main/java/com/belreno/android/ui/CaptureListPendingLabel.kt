/*
 * Renders, as a lazy list item, one small line of text saying how many captures are awaiting
 * upload, in the theme's muted variant color.
 */
package com.belreno.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Count of captures still awaiting upload. */
internal class CaptureListPendingLabel(private val pending: Int) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The plural "s" is dropped only when the count is exactly one, so 1 gives "1 capture"
        // while 0 or 3 give "0 captures" and "3 captures".
        Text(
            "↑ $pending capture${if (pending == 1) "" else "s"} awaiting upload",
            modifier = Modifier.padding(horizontal = 0.dp, vertical = WmSpacing.tight),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
