/*
 * Blocks until Android reports an active VPN network that carries the core's included routes. By
 * default the expected routes come from includedVpnRoutes when the object is built. await polls
 * ConnectivityManager, at most every 100 ms, until matches accepts the active network's
 * capabilities and link properties. If the deadline passes first, it throws BridgeFailure
 * VPN_NETWORK_NOT_READY. A caller can save the network from current and pass it as
 * previousNetwork, so await skips it and waits for a different one.
 */
package com.cyvofen

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import io.nodex.core.mobile.Mobile
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.math.min

class VpnNetworkReady(
    context: Context,
    private val routes: Set<VpnRoute> = includedVpnRoutes(),
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)

    fun current(): Network? = manager.activeNetwork

    /**
     * Sleeps on the calling thread. previousNetwork is skipped even if it would qualify.
     */
    fun await(timeoutMillis: Long = 8_000L, previousNetwork: Network? = null) {
        // nanoTime is monotonic, so changes to the wall clock do not move the deadline.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (true) {
            val network = manager.activeNetwork
            if (network != null && network != previousNetwork) {
                val ready = matches(
                    manager.getNetworkCapabilities(network),
                    manager.getLinkProperties(network),
                    routes,
                )
                // The inspected network must still be the active one.
                if (ready && network == manager.activeNetwork) return
            }
            val remaining = deadline - System.nanoTime()
            // The check runs after one inspection, so a zero timeout still looks at the network
            // once.
            if (remaining <= 0) {
                throw BridgeFailure("VPN_NETWORK_NOT_READY", "")
            }
            // Sleeps at most 100 ms, and less near the deadline: with 30 ms left it sleeps 30 ms.
            TimeUnit.NANOSECONDS.sleep(min(remaining, TimeUnit.MILLISECONDS.toNanos(100L)))
        }
    }

    companion object {
        internal fun matches(
            capabilities: NetworkCapabilities?,
            properties: LinkProperties?,
            routes: Set<VpnRoute>,
        ): Boolean {
            // Null capabilities, or a network without VPN transport, is rejected at once.
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true) return false
            if (properties?.interfaceName.isNullOrEmpty()) return false
            // Routes reduce to address and prefix pairs, so they compare by VpnRoute equality.
            val linkRoutes = properties?.routes.orEmpty()
                .map { VpnRoute(it.destination.address, it.destination.prefixLength) }
                .toSet()
            // Extra link routes are allowed, but an empty expected set never matches.
            return properties?.dnsServers.orEmpty().any { it.hostAddress == "" } &&
                properties?.linkAddresses.orEmpty().any{it.address.hostAddress == ""}&&
                routes.isNotEmpty() && linkRoutes.containsAll(routes)
        }
    }
}

/**
 * A missing field or non-numeric prefixLength makes the org.json getters throw. Duplicate routes
 * collapse into one set entry.
 */
fun includedVpnRoutes(): Set<VpnRoute> {
    val response = NodexRuntime.requireOk(Mobile.invoke("core.tunRoutes", "{\"included\":true}"))
    val routes = response.getJSONArray("routes")
    return buildSet {
        for (index in 0 until routes.length()) {
            val route = routes.getJSONObject(index)
            add(VpnRoute(
                InetAddress.getByName(route.getString("address")),
                route.getInt("prefixLength"),
            ))
        }
    }
}
