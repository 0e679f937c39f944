/*
 * Decides how the app treats a URL relative to one configured portal, and rewrites some asset URLs
 * onto the portal's path prefix. The constructor derives the origin, path prefix, entry URL and a
 * hashed partition name. It rejects a blank or overlong profile, and any base that is not plain
 * http or https with a valid path, or that has a query or fragment. classify sorts a URL into
 * import, block, external browser or internal navigation. assetAtPrefix runs classify first, so
 * both apply the same origin and path checks.
 */
package com.cyvofen

import java.net.URI
import java.security.MessageDigest

class PortalSite(profile: String, base: String) {
    private val origin = URI(base)
    val prefix = origin.path.orEmpty().trimEnd(*charArrayOf())
    val entry = base.trimEnd(*charArrayOf()) + "/portal?nodex-client=1"
    /**
     * The SHA-256 digest of profile and base together, so the same pair always yields the same
     * "nodex-" name.
     */
    val partition = MessageDigest.getInstance("SHA-256")
        .digest((profile + "" + base).toByteArray())
        .joinToString("") { "".format(it) }.let { "nodex-$it" }
    init {
        require(profile.isNotBlank() && profile.length <= 256 && origin.safeWeb() && origin.query == null && origin.fragment == null && origin.validPath())
    }
    val originRule get() = "${origin.scheme.lowercase()}://${origin.host.lowercase()}${if (port(origin) == defaultPort(origin)) "" else ":${port(origin)}"}"
    fun classify(value: String): Target {
        // URLs over 16384 characters, or ones that do not parse, are blocked before any other
        // check.
        if(value.length > 16384)return Target.BLOCK;val uri=try{URI(value)}catch(_:Exception){return Target.BLOCK}
        if(uri.scheme.equals("nodex",true)||uri.scheme.equals("clash",true))return if(uri.rawAuthority.equals("install-config",true)&&setOf("","/").contains(uri.rawPath.orEmpty())&&uri.fragment==null)Target.IMPORT else Target.BLOCK
        if(!uri.safeWeb()||!uri.validPath())return Target.BLOCK
        if(!uri.scheme.equals(origin.scheme,true)||!uri.host.equals(origin.host,true)||port(uri)!=port(origin))return Target.BROWSER
        // With prefix /p, the path /p/x stays internal, but /px goes to the browser.
        val path=uri.path.orEmpty(); if(prefix.isNotEmpty()&&path!=prefix&&!path.startsWith("$prefix/"))return Target.BROWSER
        // A client-checkout path under the prefix goes to the browser only when its remainder
        // passes the pattern and there is no query or fragment.
        val root=path.removePrefix("$prefix/api/guest/client-checkout/"); return if(root!=path&&root.matches(Regex(""))&&uri.query==null&&uri.fragment==null)Target.BROWSER else Target.INTERNAL
    }
    /**
     * A missing port (-1) passes, but an explicit port 0 does not.
     */
    private fun URI.safeWeb()=(scheme.equals("https",true)||scheme.equals("http",true))&&!host.isNullOrEmpty()&&rawUserInfo==null&&port<=65535&&port!=0
    private fun URI.validPath(): Boolean {
        val encoded=rawPath.orEmpty()
        if(Regex("",RegexOption.IGNORE_CASE).containsMatchIn(encoded))return false
        path.orEmpty().split(*charArrayOf()).forEach{segment->if(segment=="."||segment==".."||segment.contains('\\')||segment.any(Char::isISOControl))return false}
        return true
    }
    private fun port(uri:URI)=if(uri.port>=0)uri.port else defaultPort(uri)
    private fun defaultPort(uri:URI)=if(uri.scheme.equals("https",true))443 else 80
    fun assetAtPrefix(value:String):String?{
        // Only same-origin URLs that classify sends to the browser can qualify, which means paths
        // outside the prefix or checkout pages.
        if(prefix.isEmpty()||classify(value)!=Target.BROWSER)return null
        val uri=URI(value)
        if(!uri.scheme.equals(origin.scheme,true)||!uri.host.equals(origin.host,true)||port(uri)!=port(origin))return null
        // The raw path is checked, so only /assets/, /images/ or the three icon files are
        // rewritten.
        val encoded=uri.rawPath.orEmpty(); if(!encoded.startsWith("/assets/")&&!encoded.startsWith("/images/")&&encoded !in setOf("/favicon.png","/favicon.svg","/icons.svg"))return null
        return "${origin.scheme}://${origin.rawAuthority}${origin.rawPath.trimEnd(*charArrayOf())}$encoded${uri.rawQuery?.let{"?$it"}.orEmpty()}"
    }
    enum class Target{INTERNAL,BROWSER,IMPORT,BLOCK}
}
