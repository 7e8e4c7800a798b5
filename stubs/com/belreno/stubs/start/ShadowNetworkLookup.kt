/*
 * The host's answer (test sources only) to `Network.getAllByName`, which on Android resolves
 * through the network's own DNS (InetAddress.getAllByNameOnNet) and under Robolectric throws
 * NoSuchMethodError, a call the JDK lacks. The host resolves as the JDK does, through the hosts
 * file it is given (stubs/hosts), so the DNS timing probe reaches the stand-ins on loopback.
 * Registered by the start (AppStart's @Config); the rest of Network stays as Robolectric gives it.
 */
package com.belreno.stubs.start

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/** Robolectric's Network with name lookups answered by the JDK's resolver. */
@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
    /** All addresses of [host], as the JDK resolves it. */
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
