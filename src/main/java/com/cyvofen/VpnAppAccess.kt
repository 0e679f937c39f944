package com.cyvofen

import android.content.pm.PackageManager
import android.net.VpnService
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored per-app access (NodexAppAccess) is the same mode and package list that the builder
 * takes, so one type serves both.
 */
typealias AppAccessPolicy = VpnAppAccess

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

    fun toJson(): JSONObject = JSONObject().put("mode", mode).put("packageNames", JSONArray(packageNames))

    companion object {
        val DEFAULT = VpnAppAccess("all", emptyList())

        private val packagePattern = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

        /**
         * Reads a policy saved by JavaScript or stored by NodexAppAccess. An unknown mode, a
         * package list that is not an array or a name that is not a package name is refused; the
         * app's own package is dropped, since allow adds it anyway.
         */
        fun parse(json: JSONObject, ownPackage: String): VpnAppAccess {
            val mode = json.opt("mode") as? String
            val names = json.opt("packageNames") ?: JSONArray()
            if (mode == null || mode !in setOf("all", "allow", "disallow") || names !is JSONArray) throw invalid()
            val packages = List(names.length()) { index ->
                (names.opt(index) as? String)?.takeIf { packagePattern.matches(it) } ?: throw invalid()
            }
            return effective(mode, packages.filter { it != ownPackage })
        }

        private fun invalid() = BridgeFailure("APP_ACCESS_INVALID", "应用访问控制设置无效")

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
