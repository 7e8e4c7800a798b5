package com.belreno.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A full-width segmented picker: one equal segment per item on the [WmColor.segmentTrack], the
 * [selected] one raised in [WmColor.segmentSelected]. Tapping a segment calls [onSelect] with it.
 */
@Composable
fun <T> IosSegmentedControl(
    items: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(WmColor.segmentTrack)
            .padding(2.dp),
    ) {
        items.forEach { item ->
            val isSelected = item == selected
            // The clip comes before the background and the click so both follow the segment's
            // corners; padding comes last so the whole segment is the tap target.
            Text(
                text = label(item),
                style = MaterialTheme.typography.labelLarge,
                color = WmColor.onBackground,
                textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (isSelected) WmColor.segmentSelected else Color.Transparent)
                    .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(item) })
                    .padding(vertical = 6.dp),
            )
        }
    }
}
