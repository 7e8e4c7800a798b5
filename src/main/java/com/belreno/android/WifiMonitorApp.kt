package com.belreno.android

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The application; holds what must outlive any one activity or service. */
class WifiMonitorApp : Application() {
    /**
     * App-lifetime scope for update checks, marker delivery and uploads, so they finish after the
     * screen that started them is gone; a failed job does not cancel the others.
     */
    val deliveryScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
