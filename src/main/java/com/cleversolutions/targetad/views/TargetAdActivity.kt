/*
 * The base of the fullscreen in-house ad screen. onCreate reads the manager's showing content once
 * and hands it to loadContent; any failure there reports onFailed to the content's listener and
 * finishes the screen. After loadContent reports onShown, a delayed main-thread task reveals the
 * controls unless the screen is disposed by then. The disposed flag guards the end: close reports
 * completion for rewarded content and then onClosed only once, while a destroy without close
 * leaves the WebView in its cache through attachWebView.
 */
package com.cleversolutions.targetad.views

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.R
import com.cleversolutions.targetad.TargetAdManager
import com.cleversolutions.targetad.TargetCache
import com.cleversolutions.targetad.TargetContent

/**
 * The screen of an in-house fullscreen ad: shows [TargetAdManager.showing] and reports shown,
 * clicked, completed (rewarded) and closed to its listener. The controls with the close button
 * appear on the first tap of the install button, or after [CONTROLS_DELAY_MS].
 */
abstract class TargetAdActivity : Activity() {
    private var content: TargetContent? = null
    private var disposed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cas_playable_ad)
        findViewCached(R.id.CloseBtn)?.setOnClickListener { close(true) }
        val content = TargetAdManager.instance.showing
        try {
            // A null showing field means no agent prepared a show; the catch then finishes with no
            // listener to tell.
            if (content == null) throw IllegalStateException("No content to show")
            loadContent(content, content.cacheStore()?.getCache(TargetCache.PLAYABLE), 0, false)
        } catch (e: Exception) {
            content?.listener?.onFailed(e.toString())
            disposed = true
            finish()
        }
    }

    open fun findViewCached(id: Int): View? = findViewById(id)

    fun closeButton() = findViewCached(R.id.CloseBtn) as ImageButton?

    fun progressBar() = findViewCached(R.id.ProgressBar) as ProgressBar?

    fun controlsLayout() = findViewCached(R.id.ControlsLayout) as LinearLayout?

    fun currentContent() = content

    fun isDisposed() = disposed

    /** Shows the content; subclasses place its views first. */
    open fun loadContent(order: TargetContent, cache: TargetCache?, message: Int, isPrepare: Boolean) {
        content = order
        order.listener?.onShown()
        // The delayed task still runs after close, so the disposed check keeps it from touching a
        // finished screen.
        CASHandler.main(CONTROLS_DELAY_MS) { if (!disposed) showControls() }
    }

    fun showControls() {
        controlsLayout()?.visibility = View.VISIBLE
        closeButton()?.visibility = View.VISIBLE
    }

    /** The install button: opens the store page of the advertised app, else its page address. */
    fun onClick(view: View) {
        val content = content ?: return
        content.listener?.onClicked()
        try {
            // The market scheme opens the store app; with no app to handle it,
            // ActivityNotFoundException sends the user to the kit's page address, which is skipped
            // when empty.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${content.kit.alias}")))
        } catch (e: ActivityNotFoundException) {
            if (content.kit.url.isNotEmpty()) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.kit.url)))
        }
    }

    /** Ends the ad: the rewarded one is completed, then closed; the screen finishes. */
    open fun close(isManual: Boolean) {
        if (disposed) return
        // Set before reporting, so a second tap or the destroy path cannot report twice.
        disposed = true
        content?.listener?.let {
            if (content?.type == AdType.Rewarded) it.onCompleted()
            it.onClosed()
        }
        CASHandler.main { finish() }
    }

    /** Called when the screen goes without a close: the cache keeps its WebView for a later show. */
    open fun attachWebView() {}

    override fun onDestroy() {
        if (!disposed) attachWebView()
        super.onDestroy()
    }

    companion object {
        const val CONTROLS_DELAY_MS = 5000L
    }
}
