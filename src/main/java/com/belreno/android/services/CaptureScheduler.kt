package com.belreno.android.services

import com.belreno.android.model.CsvRow
import com.belreno.android.probes.HttpHeadProbe
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.TcpConnectProbe
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

    // Runs the probes; with a deadline, stops them once it passes and returns the reason for the planned end.
    private suspend fun run(ctx: ProbeContext, deadline: Pair<Long, String>?): String = coroutineScope {
        val probes = async { runProbes(ctx) }
        if (deadline == null) return@coroutineScope probes.await()
        // withTimeoutOrNull counts deadline.first in milliseconds; runProbes yields a non-null
        // String, so null here means only that the deadline passed.
        val agendaReason = withTimeoutOrNull(deadline.first) { probes.await() }
        if (agendaReason != null) return@coroutineScope agendaReason
        // A stop reason already set on the agenda wins over the deadline's own reason.
        val reason = agendaStopReason ?: deadline.second
        plannedEndReason = reason
        // Both flags are set before cancelling, so they are already in place while the probes
        // unwind.
        plannedEnd = true
        probes.cancelAndJoin()
        reason
    }

    private suspend fun runContinuous(rows: Flow<CsvRow>) {
        rows.collect { row -> emit(row) }
    }

    // Fires the TCP and HTTP one-shot probes side by side and waits for both.
    private suspend fun fireDiagnosticProbes(ctx: ProbeContext, tcp: TcpConnectProbe, http: HttpHeadProbe) =
        coroutineScope {
            // If either probe throws, coroutineScope cancels the other and rethrows.
            launch { fireOneShot(ctx, tcp) }
            launch { fireOneShot(ctx, http) }
        }
