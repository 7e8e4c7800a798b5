package com.belreno.android.ui

import androidx.compose.ui.tooling.preview.Preview

/** Previews a composable on a phone and on a landscape large screen. */
@Preview(name = "Phone", showBackground = true, backgroundColor = 0xFF000000, widthDp = 360, heightDp = 720)
@Preview(name = "Tablet", showBackground = true, backgroundColor = 0xFF000000, device = "spec:parent=pixel_5,orientation=landscape")
annotation class AppPreviews
