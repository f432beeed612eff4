package com.calvetor.np2900w.core

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.Protocol

/** Name resolution helpers for reaching the board. */
object MtcNet {
    /** The last address family each host was reached over: true for IPv4. */
    private val family = ConcurrentHashMap<String, Boolean>()

    /**
     * A resolver that puts IPv4 addresses first.
     */
    class V4First(private val lookup: (String) -> List<InetAddress> = { Dns.SYSTEM.lookup(it) }) :
        Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // An empty answer becomes UnknownHostException, the failure the Dns interface expects.
            val found = order(lookup.invoke(hostname))
            if (found.isEmpty()) throw UnknownHostException("$hostname has no address")
            return found
        }
    }

    /**
     * [addresses] without duplicates, IPv4 ones first, each family in its original order.
     */
    fun order(addresses: List<InetAddress>): List<InetAddress> {
        val distinct = addresses.distinct()
        // Example: [v6a, v4a, v6a, v4b] gives [v4a, v4b, v6a].
        return distinct.filterIsInstance<Inet4Address>() + distinct.filter { it !is Inet4Address }
    }

    /**
     * Logs which address family a host is reached over whenever it changes.
     */
    val familyLog: EventListener = object : EventListener() {
        override fun connectEnd(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?,
        ) {
            val name = call.request().url.host
            // An unresolved socket address has no address, so nothing is logged.
            val address = inetSocketAddress.address ?: return
            val v4 = address is Inet4Address
            // put returns the previous family, which is null on a host's first connect, so that
            // one always logs. Repeats on the same family stay silent.
            if (family.put(name, v4) != v4)
                Log.info("net: $name over ${if (v4) "IPv4" else "IPv6"} (${address.hostAddress})")
        }
    }
}
