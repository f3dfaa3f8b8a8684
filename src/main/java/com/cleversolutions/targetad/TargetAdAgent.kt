/*
 * Connects a mediation slot to in-house fullscreen content. requestAd asks the shared loader for
 * the content of this placement's kit and type and becomes its listener. Load results, and later
 * the playable screen's user events, then arrive through the TargetAdListener methods and are
 * forwarded to the MediationAgent callbacks. The ad counts as ready only when the playable cache
 * is LOADED and the base check also passes.
 */
package com.cleversolutions.targetad

import android.content.Intent
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.targetad.views.PlayableAdActivity

/**
 * An in-house interstitial or rewarded placement: its playable page is shown by
 * [PlayableAdActivity].
 */
class TargetAdAgent(info: MediationInfo, private val type: AdType) : MediationAgent(), TargetAdListener {
    private val kit = TargetAdKit.from(info)
    private var content: TargetContent? = null

    override val versionInfo: String
        get() = CAS.SDKVersion

    override fun isAdCached(): Boolean =
        content?.cacheStore()?.getCache(TargetCache.PLAYABLE)?.status == TargetCache.LOADED && super.isAdCached()

    override fun requestAd() {
        content = TargetAdManager.instance.loader().load(kit, type).also { it.listen(this) }
    }

    override fun showAd() {
        // Must be set before the activity starts, because the screen reads it once in onCreate;
        // content!! throws if requestAd never ran.
        TargetAdManager.instance.showing = content!!
        val activity = CASWeakActivity.get()
        activity.startActivity(Intent(activity, PlayableAdActivity::class.java))
    }

    override fun onLoaded() = onAdLoaded()

    override fun onFailed(message: String) = onAdFailedToLoad(message)

    override fun onShown() = onAdShown()

    override fun onClicked() = onAdClicked()

    override fun onCompleted() {
        if (type == AdType.Rewarded) onAdCompleted()
    }

    override fun onClosed() = onAdClosed()
}
