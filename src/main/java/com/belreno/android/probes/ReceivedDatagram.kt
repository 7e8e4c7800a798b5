package com.belreno.android.probes

/**
 * A received datagram: its payload, plus the sender's address [sourceIp] and port [sourcePort].
 */
class ReceivedDatagram(val data: ByteArray, val sourceIp: String, val sourcePort: Int)
