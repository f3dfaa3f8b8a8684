/*
 * A process-wide singleton that hands out shared in-house content, one TargetContent per alias,
 * url and ad type, and drives the page load that fills its playable cache. Callers go through
 * loader().load. It fails the cache at once when start was never called or no address is known;
 * otherwise it marks the cache LOADING and builds the WebView on the main thread. Listeners learn
 * the result through the cache's update, which fires onLoaded or onFailed for each content
 * subscribed to it.
 */
package com.cleversolutions.targetad

import android.annotation.SuppressLint
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity

/**
 * Loads in-house content: each kit's playable page into a WebView held in the content's
 * type-8 cache. No campaign server is used: the page address comes from the placement's settings,
 * and in demo mode the page shipped in the assets stands in.
 */
class TargetAdManager private constructor() {
    internal val contents = HashMap<String, TargetContent>()
    private var demoMode = false
    private var debug = false
    private var started = false

    /** The content shown by the playable screen that opens next. */
    @Volatile
    var showing: TargetContent? = null

    fun setDemoMode(demo: Boolean) {
        demoMode = demo
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun start() {
        started = true
    }

    fun loader() = Loader()

    internal fun log(message: String) {
        if (debug) Log.d("CAS", "[PSVTarget] $message")
    }

    inner class Loader {
        /**
         * The content of the kit for the type; its page starts loading unless it is loading or
         * loaded already. Its listener hears when the WebView holds the page.
         */
        fun load(kit: TargetAdKit, type: AdType): TargetContent {
            val content = synchronized(contents) {
                // The key joins alias, url and type, so a banner and an interstitial of one kit
                // get separate content and caches, for example "a|b|Banner" and
                // "a|b|Interstitial".
                contents.getOrPut("${kit.alias}|${kit.url}|$type") { TargetContent(kit, type) }
            }
            val cache = content.cacheStore()!!.getCache(TargetCache.PLAYABLE)!!
            cache.getEvent()?.add(content)
            // A repeat request during or after a load only re-subscribes; a FAILED or empty cache
            // falls through and is loaded again.
            if (cache.status == TargetCache.LOADING || cache.status == TargetCache.LOADED) return content
            if (!started) {
                cache.update(TargetCache.FAILED, "Target ads are not started", null)
                return content
            }
            val url = if (demoMode) DEMO_PAGE else kit.url
            if (url.isEmpty()) {
                cache.update(TargetCache.FAILED, "Empty page address", null)
                return content
            }
            cache.update(TargetCache.LOADING, "", null)
            // The status is already LOADING, so concurrent calls stop at the check above while the
            // WebView is built on the main thread.
            CASHandler.main { loadPage(cache, url) }
            return content
        }

        @SuppressLint("SetJavaScriptEnabled")
        private fun loadPage(cache: TargetCache, url: String) {
            val web = WebView(CASWeakActivity.instance!!.context)
            web.settings.javaScriptEnabled = true
            web.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, address: String?) {
                    // The guard keeps a page that already failed from turning LOADED when
                    // onPageFinished follows the error.
                    if (cache.status == TargetCache.LOADING) cache.update(TargetCache.LOADED, "", view)
                }

                @Deprecated("Deprecated in Java")
                override fun onReceivedError(view: WebView, code: Int, description: String?, address: String?) {
                    cache.update(TargetCache.FAILED, description ?: "Page error $code", null)
                }
            }
            log("Load $url")
            cache.update(TargetCache.LOADING, "", web)
            web.loadUrl(url)
        }
    }

    companion object {
        @JvmStatic
        val instance = TargetAdManager()

        const val DEMO_PAGE = "file:///android_asset/targetad/demo.html"
    }
}
