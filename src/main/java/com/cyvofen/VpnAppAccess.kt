package com.cyvofen

import android.content.pm.PackageManager
import android.net.VpnService

data class VpnAppAccess(val mode: String, val packageNames: List<String>) {
    fun applyTo(builder: VpnService.Builder, ownPackage: String): VpnAppAccess {
        if (mode == "all") return this
        val applied = buildList {
            packageNames.forEach { packageName ->
                try {
                    if (mode == "allow") builder.addAllowedApplication(packageName)
                    else builder.addDisallowedApplication(packageName)
                } catch (_: PackageManager.NameNotFoundException) {
                    return@forEach
                }
                add(packageName)
            }
        }
        // Only packages the builder accepted count towards the effective set.
        val effective = effective(mode, applied)
        if (mode == "allow") builder.addAllowedApplication(ownPackage)
        return effective
    }

    companion object {
        fun effective(mode: String, packages: List<String>): VpnAppAccess {
            if (mode == "allow" && packages.isEmpty()) {
                throw BridgeFailure("APP_ACCESS_EMPTY_ALLOW", "白名单至少需要一个已安装的应用")
            }
            return VpnAppAccess(
                if (packages.isEmpty()) "all" else mode,
                packages,
            )
        }
    }
}
