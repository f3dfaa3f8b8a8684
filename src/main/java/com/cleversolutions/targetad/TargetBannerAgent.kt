/*
 * A mediation banner slot backed by in-house content of type Banner. requestAd subscribes to the
 * shared content for the kit and lets the TargetAdListener callbacks drive the base agent's state.
 * Its view is the WebView held in the content's playable cache, read with the content as key, so
 * the slot counts as cached only once that WebView exists.
 */
package com.cleversolutions.targetad

import android.view.View
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent

/**
 * An in-house banner: the kit's page in a banner-sized WebView. A plug placement
 * ([isBanner] false) has no content and fails each request.
 */
class TargetBannerAgent(private val kit: TargetAdKit, label: String, private val isBanner: Boolean) :
    MediationBannerAgent(), TargetAdListener {

    private var content: TargetContent? = null

    init {
        this.label = label
    }

    override val versionInfo: String
        get() = CAS.SDKVersion

    override fun getView(): View? = content?.let {
        it.cacheStore()?.getCache(TargetCache.PLAYABLE)?.get(it) as? View
    }

    override fun isAdCached(): Boolean = getView() != null && super.isAdCached()

    override fun requestAd() {
        if (!isBanner) return onAdFailedToLoad("Plug placement has no content")
        if (!validateSize()) return
        content = TargetAdManager.instance.loader().load(kit, AdType.Banner).also { it.listen(this) }
        super.requestAd()
    }

    override fun onLoaded() = onAdLoaded()

    override fun onFailed(message: String) = onAdFailedToLoad(message)

    override fun onShown() = onAdShown()

    override fun onClicked() = onAdClicked()

    /**
     * Banners have no completion event.
     */
    override fun onCompleted() {}

    override fun onClosed() = onAdClosed()
}
