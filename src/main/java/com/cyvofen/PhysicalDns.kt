/*
 * Finds physical uplinks and reports their DNS: uplinks orders the candidates, observationNetwork
 * describes the first one with a default route, and read returns the first non-empty filtered
 * server list. Nothing is cached, and each call queries ConnectivityManager again.
 */
package com.cyvofen

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address

// DNS servers of physical (non-VPN) networks with internet access.
object PhysicalDns {
    /**
     * Snapshot of one uplink. ipv6Only is true when none of its default routes has an IPv4
     * destination, and dns holds at most eight addresses.
     */
    data class ObservationNetwork(
        val network: Network,
        val ipv6Only: Boolean,
        val dns: List<String>,
    ) {
        val handle get() = network.networkHandle
    }

    private fun uplinks(manager: ConnectivityManager): List<Network> {
        val all = manager.allNetworks.toList()
        // The active network comes first, then validated networks ahead of the others. distinct
        // then drops the active network's second occurrence.
        return (listOfNotNull(manager.activeNetwork) + all
            .sortedByDescending { manager.getNetworkCapabilities(it)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true })
            .distinct()
            .filter { network ->
                val capabilities = manager.getNetworkCapabilities(network) ?: return@filter false
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
    }

    fun observationNetwork(context: Context): ObservationNetwork? {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        return uplinks(manager).firstNotNullOfOrNull { network ->
            val link = manager.getLinkProperties(network) ?: return@firstNotNullOfOrNull null
            val defaults = link.routes.filter { it.isDefaultRoute }
            if (defaults.isEmpty()) return@firstNotNullOfOrNull null
            ObservationNetwork(
                network,
                defaults.none { it.destination.address is Inet4Address },
                link.dnsServers.mapNotNull { it.hostAddress }.take(8),
            )
        }
    }

    fun read(context: Context): List<String> {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        for (network in uplinks(manager)) {
            val servers = manager.getLinkProperties(network)?.dnsServers
                ?.mapNotNull { address ->
                    address.hostAddress?.takeUnless {
                        // Any-local and multicast addresses, the two listed addresses and the
                        // listed prefix are dropped before duplicates are removed and the list is
                        // capped at eight.
                        address.isAnyLocalAddress || address.isMulticastAddress ||
                            it == "198.18.0.1" || it == "198.18.0.2" ||
                            it.startsWith("fdfe:dcba:9876:", ignoreCase = true)
                    }
                }
                ?.distinct()
                ?.take(8)
                .orEmpty()
            // If filtering leaves a network with no servers, the loop moves on to the next uplink.
            if (servers.isNotEmpty()) return servers
        }
        return emptyList()
    }
}
