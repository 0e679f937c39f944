/*
 * Hosts a WebView inside a React Native view to show one portal site, and reports its state to
 * JavaScript as topPortalState events. Props land in the internal fields and take effect in
 * applyPortalProps, which either rebuilds the browser through open or only re-applies the color
 * scheme, then runs any new navigation command. open routes main-frame URLs through intercept,
 * serves matching sub-resources locally, and checks each finished page with a probe script before
 * emitting ready. The callbacks share browser, navigationId and loadFailed so that late results
 * from an old page or browser are dropped, and dispose detaches the activity listener.
 */
package com.cyvofen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class NodexPortalView(private val react: ThemedReactContext) : FrameLayout(react) {
  private var site: PortalSite? = null
  private var browser: WebView? = null
  private var chooser: ValueCallback<Array<Uri>>? = null
  /**
   * -1 means no file picker is pending, so no activity result is consumed.
   */
  private var chooserCode = -1
  private var themeStartScript: ScriptHandler? = null
  private var popup: WebView? = null
  internal var siteProp: String? = null
  internal var darkProp = false
  /**
   * The scheme currently applied, while darkProp holds the requested one.
   */
  private var dark = false
  internal var userAgentProp: String? = null
  internal var navigationProp: String? = null
  /**
   * Incremented on every page start, so a probe started for an earlier page no longer matches.
   */
  private var navigationId = 0
  /**
   * Set by fail and cleared on the next page start; while it is set, theme, history and probe work
   * is skipped.
   */
  private var loadFailed = false
  // Last navigation command handled, so each command runs only once.
  private var command: String? = null
  /**
   * Starts as null, so the first applyPortalProps always opens, because even Pair(null, null)
   * differs from null.
   */
  private var appliedPortalProps: Pair<String?, String?>? = null

  private val resultListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      // Results for other requests pass through this listener too; only the code of the last file
      // chooser is handled.
      if (requestCode != chooserCode) return
      val result = if (resultCode == Activity.RESULT_OK && data != null) {
        val clip = data.clipData
        // A multiple selection arrives in clipData, and a single pick arrives only in data.
        val uris = if (clip == null) listOfNotNull(data.data) else (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        // Only content URIs are kept, duplicates removed, and at most 32 passed on, so 40 picks
        // deliver the first 32; a cancel delivers null.
        uris.filter { it.scheme == "content" }.distinct().take(32).toTypedArray()
      } else null
      // Pending state is cleared before the callback runs, so the same callback is never answered
      // twice.
      val callback = chooser
      chooser = null
      chooserCode = -1
      callback?.onReceiveValue(result)
    }
  }

  init { react.addActivityEventListener(resultListener) }

  internal fun applyPortalProps() {
    val identity = siteProp to userAgentProp
    // Compared before dark is overwritten, because themeScript reads dark.
    val changed = darkProp != dark
    dark = darkProp
    if (identity != appliedPortalProps) {
      appliedPortalProps = identity
      open(siteProp, userAgentProp)
    } else if (changed) {
      browser?.let {
        // For a theme-only change, the start script is replaced for later pages and the current
        // page is updated at once.
        site?.let { target -> installThemeStartScript(it, target) }
        applyPageTheme(it)
      }
    }
    // Runs on every prop pass, but navigate ignores a command equal to the previous one.
    navigate(navigationProp)
  }

  @JvmOverloads
  fun open(value: String?, userAgent: String? = null) {
    // The old browser, popup and pending chooser are torn down first; a null value leaves the view
    // empty.
    closeBrowser()
    if (value == null) return
    try {
      val agent = userAgent?.takeUnless { it.isBlank() }
      // A blank agent keeps the WebView default, and an agent over 512 characters or outside
      // printable ASCII throws into the catch below.
      agent?.let { require(it.length <= 512 && it.all { character -> character >= ' ' && character < '\u007F' }) }
      // The value must be a JSON array holding the site's profile and origin first; a malformed
      // value throws into the catch.
      val source = JSONArray(value)
      val siteProfile = source.getString(0)
      val origin = source.getString(1)
      val target = PortalSite(siteProfile, origin)
      site = target
      val profile = target.partition.takeIf { WebViewFeature.isFeatureSupported("MULTI_PROFILE") }
      // Without multi-profile support, only one site can claim the shared WebView storage.
      if (profile == null && !LegacyPortalPartition.claim(react.applicationContext, target.partition)) {
        fail("当前 WebView 的内嵌账户已绑定其他订阅。请在浏览器打开此订阅，或更新系统 WebView 以使用多个内嵌账户。")
        return
      }
      // Without a separate profile, the probe also reports module scripts the WebView cannot run
      // and an app root that has not been mounted yet.
      val probe = if (profile != null) "document.contentType" else """(function () {
  if (document.querySelector('script[type="module"]') &&
      !document.querySelector('script[nomodule]') &&
      !('noModule' in document.createElement('script'))) return 'unsupported-modules';
  var root = document.getElementById('app');
  if (root && !root.hasChildNodes() && document.querySelector('script[type="module"][src]')) return 'unmounted-app';
  return document.contentType;
})()""".trimIndent()
      // browser is set before any configuration, so the view == browser checks in the callbacks
      // match this instance.
      val web = WebView(react).also { browser = it }
      profile?.let { WebViewCompat.setProfile(web, it) }
      web.settings.apply {
        agent?.let { userAgentString = it }
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = false
        allowContentAccess = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        setSupportMultipleWindows(true)
        // Windows open only through onCreateWindow, which also requires a user gesture.
        javaScriptCanOpenWindowsAutomatically = false
      }
      // Installed before the first load so that the entry page already gets the scheme at document
      // start.
      installThemeStartScript(web, target)
      web.webViewClient = object : WebViewClient() {
        // Sub-resource GET requests under the site's prefix are answered from PortalAssets.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
          // Main-frame, non-GET and non-matching requests return null and go to the network.
          if (!request.isForMainFrame && request.method == "GET") {
            val assetUrl = target.assetAtPrefix(request.url.toString())
            if (assetUrl != null) return PortalAssets.read(react, assetUrl, agent)
          }
          return null
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
          // Only top-level navigations are filtered; frames load freely.
          if (!request.isForMainFrame) return false
          return intercept(request.url.toString())
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
          if (view != browser) return
          // Also checked here because loadUrl calls do not pass through shouldOverrideUrlLoading.
          if (intercept(url)) { view.stopLoading(); return }
          // The new id makes probes from the previous page stale.
          navigationId++
          loadFailed = false
          emit("loading")
        }

        override fun onPageFinished(view: WebView, url: String) {
          if (view == browser && !loadFailed && site?.classify(url) == PortalSite.Target.INTERNAL) {
            applyPageTheme(view)
            confirmPage(view, navigationId, probe)
          }
        }

        // Pushes the scheme as soon as content is visible, before onPageFinished.
        override fun onPageCommitVisible(view: WebView, url: String) {
          if (view == browser && site?.classify(url) == PortalSite.Target.INTERNAL) applyPageTheme(view)
        }
        override fun doUpdateVisitedHistory(view: WebView, url: String?, reload: Boolean) {
          if (view == browser && !loadFailed) emit("history")
        }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
          if (request.isForMainFrame && view == browser) fail(error.description.toString())
        }
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, error: WebResourceResponse) {
          if (request.isForMainFrame && view == browser) fail("用户中心返回 HTTP ${error.statusCode}")
        }
        // Returning true keeps the app alive after the render process dies; the dead WebView is
        // destroyed.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
          if (view == browser) {
            closeBrowser()
            fail("网页进程已退出，请重新加载。")
          }
          return true
        }
      }
      web.webChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
          // Returning false makes the WebView cancel the picker itself.
          if (view != browser || site?.classify(view.url.orEmpty()) != PortalSite.Target.INTERNAL) return false
          // A still-pending earlier callback is answered with null so it does not hang.
          chooser?.onReceiveValue(null)
          chooser = callback
          // Request codes cycle between 12000 and 24000.
          chooserCode = nextRequest.getAndUpdate { if (it >= 24000) 12000 else it + 1 }
          // Accept types may hold comma-separated lists; only entries that look like MIME types are kept.
          val accepted = params.acceptTypes.flatMap { it.split(',') }.map { it.trim() }.filter { '/' in it }
          val picker = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(accepted.singleOrNull() ?: "*/*")
          if (accepted.size > 1) picker.putExtra(Intent.EXTRA_MIME_TYPES, accepted.toTypedArray())
          picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
          try {
            // A missing activity throws here and is handled like a failed launch.
            checkNotNull(react.currentActivity) { "没有可用窗口" }.startActivityForResult(picker, chooserCode)
          } catch (_: Exception) {
            chooser = null
            chooserCode = -1
            callback.onReceiveValue(null)
            emit("notice", "未能打开系统文件选择器")
          }
          // True even on failure, because the callback has already been answered.
          return true
        }

        override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, resultMessage: Message): Boolean {
          // A single user-initiated popup is allowed; its first main-frame navigation is routed
          // back to the main browser and the popup is then destroyed.
          if (!userGesture || view != browser || popup != null) return false
          // The popup shares the profile and user agent, so it sees the same storage as the main
          // browser.
          val candidate = WebView(react)
          profile?.let { WebViewCompat.setProfile(candidate, it) }
          agent?.let { candidate.settings.userAgentString = it }
          candidate.settings.allowFileAccess = false
          candidate.settings.allowContentAccess = false
          candidate.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(popupView: WebView, request: WebResourceRequest): Boolean {
              // view is the opener; the popup's first main-frame URL is loaded there unless
              // intercept reports it instead.
              if (request.isForMainFrame && view == browser) {
                val url = request.url.toString()
                if (!intercept(url)) view.loadUrl(url)
              }
              // Destruction is posted rather than done inside the popup's own callback, through
              // the opener, since the popup is never attached and would hold the runnable; the
              // identity check skips it if closeBrowser already destroyed it.
              view.post {
                if (popup == candidate) {
                  popup = null
                  candidate.destroy()
                }
              }
              return true
            }
          }
          popup = candidate
          (resultMessage.obj as WebView.WebViewTransport).webView = candidate
          resultMessage.sendToTarget()
          return true
        }
      }
      addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
      web.loadUrl(target.entry)
    } catch (_: Exception) {
      closeBrowser()
      fail("无法初始化用户中心，请检查通信地址和 Android System WebView。")
    }
  }

  private fun themeScript(target: PortalSite): String {
    // quote produces a JavaScript string literal, which the script passes to URL to get the
    // origin.
    val origin = JSONObject.quote(target.originRule)
    // JSONObject.quote leaves U+2028 and U+2029 unescaped inside the inline script.
    val prefix = JSONObject.quote(target.prefix)
      .replace("\u2028", "\\u2028")
      .replace("\u2029", "\\u2029")
    val scheme = if (dark) "dark" else "light"
    // Runs only in the top frame of the site's origin and under its prefix, and dispatches the
    // event only when the scheme changes, so repeated injection is harmless.
    return """
      (function () {
        if (window.top !== window || window.location.origin !== new URL($origin).origin) return;
        var prefix = $prefix;
        if (prefix) {
          var path;
          try { path = decodeURIComponent(window.location.pathname); } catch (_) { return; }
          if (path !== prefix && path.indexOf(prefix + '/') !== 0) return;
        }
        if (window.__NODEX_COLOR_SCHEME__ === '$scheme') return;
        window.__NODEX_COLOR_SCHEME__ = '$scheme';
        window.dispatchEvent(new Event('nodex-color-scheme'));
      })();
    """.trimIndent()
  }

  private fun installThemeStartScript(web: WebView, target: PortalSite) {
    // Without document-start support, the scheme arrives only through applyPageTheme on page
    // events.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
    // The previous script is removed so only one scheme script stays installed.
    themeStartScript?.remove()
    themeStartScript = WebViewCompat.addDocumentStartJavaScript(
      web,
      themeScript(target),
      setOf(target.originRule),
    )
  }

  private fun applyPageTheme(web: WebView) {
    val target = site ?: return
    if (loadFailed || target.classify(web.url.orEmpty()) != PortalSite.Target.INTERNAL) return
    web.evaluateJavascript(themeScript(target), null)
  }

  /**
   * With the default five retries at 600 ms, an unmounted app gets about three seconds to mount
   * before failing.
   */
  private fun confirmPage(view: WebView, navigation: Int, probe: String, retries: Int = 5) {
    if (!isCurrent(view, navigation)) return
    view.evaluateJavascript(probe) { type ->
      if (!isCurrent(view, navigation)) return@evaluateJavascript
      // evaluateJavascript returns a JSON-encoded value, so strings arrive wrapped in quotes.
      when (type) {
        "\"text/html\"", "\"application/xhtml+xml\"" -> emit("ready")
        "\"unsupported-modules\"" -> fail("当前 WebView 无法运行此面板的网页脚本，请在浏览器中打开。")
        "\"unmounted-app\"" -> if (retries > 0) {
          view.postDelayed({ confirmPage(view, navigation, probe, retries - 1) }, 600)
        } else fail("用户中心的网页脚本未能启动，可在浏览器中打开。")
        else -> fail("通信地址未返回用户中心网页，请检查面板的客户端通信地址。")
      }
    }
  }

  // A probe result is stale once the browser, the navigation or the page's site has changed.
  private fun isCurrent(view: WebView, navigation: Int) =
    view == browser && navigation == navigationId &&
      !loadFailed && site?.classify(view.url.orEmpty()) == PortalSite.Target.INTERNAL

  private fun intercept(url: String): Boolean {
    // With no site, classify yields null and the link is blocked with a notice; true cancels the
    // load.
    when (site?.classify(url)) {
      PortalSite.Target.INTERNAL -> return false
      PortalSite.Target.BROWSER -> emit("browser", url)
      PortalSite.Target.IMPORT -> emit("import", url)
      else -> emit("notice", "用户中心阻止了不支持的链接")
    }
    return true
  }

  fun navigate(value: String?) {
    // Only the part before the colon selects the action, so "reload:1" then "reload:2" reloads
    // twice, while repeating "reload:1" does nothing.
    if (value == null || command == value) return
    command = value
    // The command is recorded even without a browser, so it is not replayed after a later open.
    val web = browser ?: return
    when (value.substringBefore(':')) {
      "back" -> if (web.canGoBack()) web.goBack()
      "reload" -> web.reload()
    }
  }

  private fun fail(message: String) {
    loadFailed = true
    emit("error", message)
  }

  private fun emit(kind: String, value: String = "") {
    // The view's id is the React tag that addresses the event.
    if (id == View.NO_ID) {
      // Without a React tag yet, retry later while the view is still attached.
      post { if (isAttachedToWindow) emit(kind, value) }
      return
    }
    val payload = Arguments.createMap().apply {
      putString("kind", kind)
      putString("value", value)
      // canGoBack is read at emit time, so each event carries the current history state.
      putBoolean("canGoBack", browser?.canGoBack() == true)
    }
    val surface = UIManagerHelper.getSurfaceId(this)
    UIManagerHelper.getEventDispatcherForReactTag(react, id)
      ?.dispatchEvent(object : Event<Nothing>(surface, id) {
        override fun getEventName() = "topPortalState"
        override fun getEventData(): WritableMap = payload
        // Every state change is delivered on its own.
        override fun canCoalesce() = false
      })
  }

  private fun closeBrowser() {
    // Clearing site makes classify yield null for any late callback.
    site = null
    themeStartScript = null
    chooser?.onReceiveValue(null)
    chooser = null
    chooserCode = -1
    popup?.destroy()
    popup = null
    // browser is cleared before destroy, so callbacks fired during teardown fail their view ==
    // browser checks.
    browser?.let { web ->
      browser = null
      removeView(web)
      web.stopLoading()
      web.destroy()
    }
  }

  fun dispose() {
    // Without this the listener stays registered after the view is gone.
    react.removeActivityEventListener(resultListener)
    closeBrowser()
  }

  companion object {
    /**
     * Shared by all instances so concurrent pickers get distinct request codes.
     */
    private val nextRequest = AtomicInteger(12000)
  }
}
