/*
 * Compose effect cleanup that turns off the window's keep-screen-on flag when disposed.
 */
package com.belreno.android.ui

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ClearWindowFlagsOnDispose(private val window: Window?) : DisposableEffectResult {
    /**
     * A null window makes disposal a no-op.
     */
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
