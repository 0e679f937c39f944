/*
 * Fetches URLs for a WebView as WebResourceResponses using OkHttp. systemClient keeps one client
 * in transport and rebuilds it only when the default proxy or the default ProxySelector changes.
 * read turns any exception or unsuccessful reply into an empty 502.
 */
package com.cyvofen

import android.content.Context
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.net.ProxySelector
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

object PortalAssets {
    /**
     * Cache key: proxy is compared by equality and selector by identity.
     */
    private data class Transport(val proxy: ProxyInfo?, val selector: ProxySelector?, val client: OkHttpClient)

    /**
     * Only systemClient touches this, under its lock.
     */
    private var transport: Transport? = null

    @Synchronized
    private fun systemClient(context: Context): OkHttpClient {
        val proxy = context.getSystemService(ConnectivityManager::class.java).defaultProxy
        val selector = ProxySelector.getDefault()
        val current = transport
        if (current != null && current.proxy == proxy && current.selector === selector) return current.client

        // Cookies are off and redirects are not followed, so a 3xx counts as unsuccessful and read
        // answers 502. Each call is capped at 25 seconds.
        val builder = OkHttpClient.Builder().cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false).followSslRedirects(false)
            .callTimeout(25, TimeUnit.SECONDS)
        if (selector != null) builder.proxySelector(selector)
        return builder.build().also {
            transport = Transport(proxy, selector, it)
            // The old client's idle connections are evicted so they are not reused through the
            // previous proxy.
            current?.client?.connectionPool?.evictAll()
        }
    }

    // Fetches a portal asset through the system proxy, passing through selected
    // caching and security headers.
    fun read(context: Context, url: String, userAgent: String? = null): WebResourceResponse {
        fun unavailable() = WebResourceResponse(
            "text/plain", "UTF-8", 502, "Asset unavailable",
            mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(byteArrayOf()),
        )

        return try {
            val request = Request.Builder().url(url).get().apply {
                if (userAgent != null) header("User-Agent", userAgent)
            }.build()
            val response = systemClient(context).newCall(request).execute()
            val body = response.body
            // A failed reply is closed here. On success, the open body stream is handed over
            // inside the returned response.
            if (!response.isSuccessful || body == null) {
                response.close()
                return unavailable()
            }
            val contentType = body.contentType()
            WebResourceResponse(
                contentType?.let { "${it.type}/${it.subtype}" },
                contentType?.charset()?.name(),
                response.code,
                "OK",
                buildMap {
                    // Only these headers are copied, so others such as Set-Cookie are dropped.
                    listOf("Cache-Control", "ETag", "Last-Modified", "Content-Security-Policy", "X-Content-Type-Options")
                        .forEach { name -> response.header(name)?.let { put(name, it) } }
                },
                body.byteStream(),
            )
        } catch (e: Exception) {
            unavailable()
        }
    }
}
