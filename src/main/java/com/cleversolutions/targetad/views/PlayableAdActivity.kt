/*
 * Shows playable ad content in a WebView taken from a TargetCache and tears it down on close.
 * loadContent validates the activity and cache, inserts the cached WebView beneath the root
 * layout's other children, wires the install button, then defers to the base class. close clears
 * the playable cache entry before the base close runs. attachWebView removes the WebView from the
 * root before the base implementation proceeds. View lookups go through a lazily created id cache.
 */
package com.cleversolutions.targetad.views

import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.annotation.MainThread
import androidx.annotation.RequiresApi

import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.R
import com.cleversolutions.targetad.TargetAdException
import com.cleversolutions.targetad.TargetAdKey
import com.cleversolutions.targetad.TargetAdListener
import com.cleversolutions.targetad.TargetCache
import com.cleversolutions.targetad.TargetContent

@RequiresApi(21)
class PlayableAdActivity : TargetAdActivity() {

    /**
     * Holds the WebView inserted by loadContent so attachWebView can remove it later; it stays
     * null if loading fails before insertion.
     */
    private var webView: WebView? = null
    private var viewCache: HashMap<Int, View?>? = null

    override fun findViewCached(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // Null results are stored too, but the elvis operator treats them as misses, so a missing
        // id is searched again on every call.
        return cache[id] ?: findViewById<View?>(id).also { cache[id] = it }
    }

    @MainThread
    override fun loadContent(order: TargetContent, cache: TargetCache?, message: Int, isPrepare: Boolean) {
        if (isDisposed())
            throw TargetAdException("PlayableView create failed because view already disposed!")
        // The controls and progress bar are hidden before the cache checks, so they stay hidden
        // even when a check below throws.
        closeButton()?.visibility = View.GONE
        progressBar()?.visibility = View.GONE
        if (cache == null)
            throw TargetAdException("PlayableView create failed because target cache is NULL!")
        else if (cache.type() != TargetCache.PLAYABLE)
            throw TargetAdException("PlayableView create failed because target cache is not Playable type: ${cache.typeName()}")
        // The content object is the cache key; an order that is not a TargetAdKey fails with
        // ClassCastException rather than TargetAdException.
        val view = cache[order as TargetAdKey] as? WebView
            ?: throw TargetAdException("PlayableView create failed because cache handler have no WebView instance!")
        webView = view
        val root = findViewCached(R.id.RootLayout) as RelativeLayout? ?: throw TargetAdException("Root Layout is NULL")
        // Index 0 places the full-size WebView beneath the layout's existing children, keeping the
        // overlay controls on top of it.
        root.addView(view, 0, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

        (findViewCached(R.id.InstallBtn) as ImageView?)?.setOnClickListener {
            // While the controls are hidden, a tap only reveals them; a tap is passed to onClick
            // only when they are already visible.
            if (controlsLayout()?.visibility == View.VISIBLE)
                onClick(it)
            else showControls()
        }
        super.loadContent(order, cache, message, isPrepare)
    }

    override fun close(isManual: Boolean) {
        if (isDisposed()) return
        // The cache reset and the base close both run inside the block passed to CASHandler.selft,
        // which keeps them in that order.
        CASHandler.selft {
            val item = currentContent()
            if (item != null) {
                // Without a current content item, the cache is left untouched and only the base
                // close runs.
                item.cacheStore()?.getCache(TargetCache.PLAYABLE)?.let {
                    it.getEvent()?.remove(item)
                    // The playable cache entry is reset and the content's event removed before the
                    // base close.
                    it.update(0, "", null)
                }
            }
            super.close(isManual)
        }
    }

    override fun attachWebView() {
        if (isDisposed()) return
        webView?.let { web ->
            (findViewCached(R.id.RootLayout) as RelativeLayout?)?.let { root ->
                CASHandler.main { root.removeView(web) }
            }
        }
        super.attachWebView()
    }
}
