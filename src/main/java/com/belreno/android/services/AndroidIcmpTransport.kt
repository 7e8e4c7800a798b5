package com.belreno.android.services

import android.net.Network
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructTimeval
import com.belreno.android.probes.IcmpEcho
import com.belreno.android.probes.IcmpTransport
import java.io.FileDescriptor
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * [IcmpTransport] over a non-raw `SOCK_DGRAM/IPPROTO_ICMP` socket, bound
 * to the Wi-Fi [Network]. When that socket is refused (EACCES/EPERM), it
 * falls back to running the platform `/system/bin/ping` binary and
 * reading its RTT. The fallback is used ONLY when the datagram socket is
 * refused; otherwise the [IcmpEcho] path is used.
 */
class AndroidIcmpTransport(
    private val network: Network,
) : IcmpTransport {
    override fun echo(
        host: String,
        seq: Int,
        timeoutMillis: Int,
    ): Double {
        val fd: FileDescriptor
        try {
            // This is an unprivileged ICMP datagram socket, which the kernel may refuse.
            fd = Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMP)
        } catch (e: ErrnoException) {
            // Only a permission refusal falls back to the ping binary; any other errno is raised
            // as an IOException.
            if (e.errno == OsConstants.EACCES || e.errno == OsConstants.EPERM) return subprocessEcho(host, timeoutMillis)
            throw IOException("icmp socket failed (errno ${e.errno})", e)
        }
        try {
            return datagramEcho(fd, host, seq, timeoutMillis)
        } finally {
            // The descriptor is closed on every path, including timeouts and skipped replies.
            Os.close(fd)
        }
    }

    private fun datagramEcho(
        fd: FileDescriptor,
        host: String,
        seq: Int,
        timeoutMillis: Int,
    ): Double {
        // Resolved outside the ErrnoException catch, so a lookup failure propagates unchanged.
        val dest = InetAddress.getByName(host)
        try {
            // Bind to the Wi-Fi Network so the ping cannot leave over
            // another interface.
            network.bindSocket(fd)
            val request = IcmpEcho.buildEchoRequest(0, seq)
            val sentAt = System.nanoTime()
            // Long arithmetic avoids Int overflow, e.g. 2000 ms becomes sentAt + 2_000_000_000 ns.
            val deadline = sentAt + timeoutMillis * 1_000_000L
            Os.sendto(fd, request, 0, request.size, 0, dest, 0)
            val buf = ByteArray(1500)
            while (true) {
                // Recomputed on each pass, so skipped replies use up the same budget.
                val remainingMs = (deadline - System.nanoTime()) / 1_000_000L
                // The deadline covers waiting for the matching reply;
                // replies that don't match [seq] are skipped.
                if (remainingMs <= 0) throw IOException("icmp timeout")
                // Limits each read to the time left; when it expires, read throws ErrnoException,
                // which is reported as an IOException.
                Os.setsockoptTimeval(fd, OsConstants.SOL_SOCKET, OsConstants.SO_RCVTIMEO, StructTimeval.fromMillis(remainingMs))
                val n = Os.read(fd, buf, 0, buf.size)
                if (n <= 0) continue
                val datagram = buf.copyOf(n)
                if (IcmpEcho.isEchoReply(datagram, seq)) {
                    // The fractional RTT in ms is measured from just before sendto.
                    return (System.nanoTime() - sentAt) / 1_000_000.0
                }
            }
        } catch (e: ErrnoException) {
            throw IOException("icmp datagram failed (errno ${e.errno})", e)
        }
    }

    private fun subprocessEcho(
        host: String,
        timeoutMillis: Int,
    ): Double {
        // Rounds up to whole seconds with a minimum of 1, e.g. 1500 ms gives 2 s and 0 ms gives 1
        // s.
        val timeoutSec = maxOf(1, (timeoutMillis + 999) / 1000)
        val process =
            ProcessBuilder("/system/bin/ping", "-c", "1", "-W", timeoutSec.toString(), host)
                .redirectErrorStream(true)
                .start()
        try {
            // Allows ping two seconds beyond its own -W wait before giving up.
            if (!process.waitFor(timeoutSec + 2L, TimeUnit.SECONDS)) {
                throw IOException("ping did not exit within budget")
            }
            // Stderr is merged in, so error text is searched as well and yields "no rtt".
            val output = process.inputStream.bufferedReader().use { it.readText() }
            return PING_TIME_RE.find(output)?.groupValues?.get(1)?.toDouble()
                ?: throw IOException("ping: no rtt in output")
        } finally {
            // Runs even after a normal exit, where it has no effect.
            process.destroyForcibly()
        }
    }

    override fun close() {
        // Sockets are opened and closed per echo — nothing to release here.
    }

    private companion object {
        // Matches the per-reply RTT in ping output, e.g. `time=9.8 ms` or `time<1 ms`.
        val PING_TIME_RE = Regex("time[=<]\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ms")
    }
}
