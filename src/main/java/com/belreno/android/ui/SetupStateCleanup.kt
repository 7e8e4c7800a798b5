package com.belreno.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

/** Drops the saved setup state once the current screen is no longer SETUP. */
internal fun clearSetupStateWhenNotSetup(
    setupState: SaveableStateHolder,
    screen: MutableState<Screen>,
) {
    if (screen.value != Screen.SETUP) {
        // Only state saved under the key "setup" is dropped, so returning to SETUP starts from
        // fresh state.
        setupState.removeState("setup")
    }
}
