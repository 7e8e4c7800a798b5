/*
 * The host's answer (test sources only) to the gateway ping's unprivileged ICMP socket,
 * `Os.socket(AF_INET, SOCK_DGRAM, IPPROTO_ICMP)`, which under Robolectric would return no socket
 * at all. A JVM cannot hold a kernel ICMP socket, so the host answers as a kernel that refuses it
 * (EACCES, what this machine's kernel answers with net.ipv4.ping_group_range "1 0"); the app then
 * falls back to the platform ping binary, /system/bin/ping, which .ci/run links to iputils ping,
 * and the echo is answered by this machine's kernel. Registered for all tests in
 * robolectric.properties (`shadows=`).
 */
package com.belreno.stubs.servers

import android.system.ErrnoException
import android.system.OsConstants
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/** libcore's Linux with the socket call answered as the host kernel answers it. */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowIcmpSocket : ShadowLinux() {
    /** Refuses ICMP datagram sockets with EACCES; other sockets stay as Robolectric gives them (none). */
    @Implementation
    protected fun socket(domain: Int, type: Int, protocol: Int): FileDescriptor? {
        if (protocol == OsConstants.IPPROTO_ICMP) throw ErrnoException("socket", OsConstants.EACCES)
        return null
    }
}
