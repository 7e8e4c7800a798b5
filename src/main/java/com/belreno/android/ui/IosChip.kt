package com.belreno.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A tappable capsule with [text], outlined like the note chips. */
@Composable
fun IosChip(text: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    // The clip comes before the background and the click so the fill and ripple follow the pill;
    // the click comes before the padding so the padded area is tappable too.
    Text(
        text = text,
        color = WmColor.onBackground,
        fontSize = 13.sp,
        maxLines = 1,
        modifier = Modifier
            .clip(shape)
            .background(WmColor.surface)
            .border(1.dp, WmColor.secondaryLabel.copy(alpha = 0.3f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = WmSpacing.card, vertical = WmSpacing.tight),
    )
}
