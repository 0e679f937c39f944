@file:JvmName("VpnNetworkReadyKt")

package com.cyvofen

import io.nodex.core.mobile.Mobile
import java.net.InetAddress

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
