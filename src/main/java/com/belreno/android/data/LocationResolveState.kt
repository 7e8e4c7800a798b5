/*
 * Callback states from LocationResolver.resolve, which never emits Idle; Resolved may hold
 * coordinates when geocoding fails or times out.
 */
package com.belreno.android.data

sealed interface LocationResolveState {
    data object Idle : LocationResolveState
    data object Requesting : LocationResolveState
    data object Denied : LocationResolveState
    data class Resolved(val name: String) : LocationResolveState
    data class Failed(val message: String) : LocationResolveState
}
