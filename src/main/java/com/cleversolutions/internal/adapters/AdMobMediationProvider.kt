/*
 * Connects the Ad Manager SDK to the mediation layer. It reads each format's ad unit id from
 * MediationInfo, falling back to built-in example ids, and wraps it in an agent. The banner and
 * interstitial agents create their SDK object in requestAd, then pass themselves to
 * CASHandler.main as a callback, so the actual load runs later through invoke on the main thread.
 * Errors thrown while loading are reported through onAdFailedToLoad. Rewarded ads are handled by
 * AdMobProvider.AdMobRewardedAgent.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Color
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

/**
 * AdMob (Ad Manager) implementation in mediation mode.
 */
internal class AdMobMediationProvider : MediationProvider {

    override val requiredVersion = ""

    /**
     * Returns a fixed version string, the same value each agent reports as versionInfo.
     */
    override fun getVersionAndVerify() = "19.5.0"

    override fun isEarlyInit(): Boolean = false

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
    }

    /**
     * Reports the network as initialized without further setup.
     */
    override fun initMain(wrapper: MediationWrapper) {
        // No SDK setup is done here, so success is reported at once, inside this call.
        wrapper.onInitialized(true)
    }

    /**
     * Create the object that wraps the Ad Network Banner API.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent = AdMobBannerAgent(
        info.getString("banner_AdUnit", "/6499/example/banner", null)
    )

    /**
     * Create the object that wraps the Ad Network Interstitial API.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent = AdMobInterstitialAgent(
        info.getString("inter_AdUnit", "/6499/example/interstitial", null)
    )

    /**
     * Create the object that wraps the Ad Network Reward API.
     */
    override fun initRewarded(info: MediationInfo): MediationAgent = AdMobProvider.AdMobRewardedAgent(
        info.getString("reward_AdUnit", "/6499/example/rewarded-video", null), true
    )

    /**
     * Banner agent wrapping the PublisherAdView API.
     */
    private class AdMobBannerAgent(private val adUnitId: String) : MediationBannerAgent(false, 3),
            () -> Unit {

        // One listener is kept for the agent's lifetime and attached again on every load.
        private val adListener = AdMobProvider.AdMobListener(this)

        private var view: PublisherAdView? = null

        override fun getView() = view

        override fun requestAd() {
            val currentView = view
            // The existing view is reused only if the requested size equals the size it was built
            // with. A reused view that is already ready reports loaded right away; one that is not
            // ready falls through to a new load.
            if (currentView != null && size == loadedSize) {
                if (isAdReady) {
                    onAdLoaded()
                    return
                }
            } else {
                // The old view is torn down first, and loadedSize is recorded so the next request
                // can compare against it.
                disposeAd()
                loadedSize = size
                val context = CASWeakActivity.instance!!.context
                val adView = PublisherAdView(context)
                view = adView
                adView.setBackgroundColor(Color.TRANSPARENT)
                adView.setAdSizes(with(AdMobProvider) { size.toAdMobSize() })
                adView.adUnitId = adUnitId
            }
            // Schedules invoke, which calls loadBannerAd, with delay 0 and the agent itself as the
            // action. This happens after the view exists, because loadBannerAd dereferences it
            // with !!.
            CASHandler.main(0L, this)
            // Refresh is on for any interval except 30: for example, 45 gives true and 30 gives
            // false.
            isRefreshable = adSettings.bannerRefreshInterval != 30
            super.requestAd()
        }

        fun loadBannerAd() {
            try {
                view!!.apply {
                    pause()
                    // The listener is attached before loadAd so that callbacks from this request
                    // reach the agent.
                    adListener = this@AdMobBannerAgent.adListener
                    loadAd(AdMobProvider.AdRequestFactory.createPublisherRequest(adSettings))
                }
            } catch (ex: Throwable) {
                // Any throwable, including a null view, becomes a load failure carrying its
                // message.
                onAdFailedToLoad(ex.localizedMessage)
            }
        }

        // Pauses the banner before hiding it.
        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        override fun showAd() {
            isRefreshable = adSettings.bannerRefreshInterval != 30
            super.showAd()
            view!!.resume()
        }

        override fun disposeAd() {
            super.disposeAd()
            // The view goes through destroyMainThread, which ends in onDestroyMainThread below.
            // Clearing the reference makes the next requestAd build a new view.
            destroyMainThread(view)
            view = null
        }

        // Delayed action that loads the banner on the main thread
        override fun invoke() = loadBannerAd()

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)

            // The target arrives as Any, so it is destroyed only when it is a PublisherAdView.
            if (target is PublisherAdView) {
                target.destroy()
            }
        }

        override val versionInfo = "19.5.0"
    }

    /**
     * Interstitial agent wrapping the PublisherInterstitialAd API.
     */
    private class AdMobInterstitialAgent(private val adUnitId: String)
        : MediationAgent(), () -> Unit {

        private var interstitialAd: PublisherInterstitialAd? = null
        private val adListener = AdMobProvider.AdMobListener(this)

        /**
         * Ready only when an ad object exists and the SDK reports it loaded.
         */
        override fun isAdReadyMainThread(): Boolean = interstitialAd?.isLoaded == true

        /**
         * The null check runs first, so checkAdReadyMainThread is skipped when no request has been
         * made.
         */
        override val isAdReady: Boolean
            get() = interstitialAd != null && checkAdReadyMainThread()

        override fun isAdCached(): Boolean = interstitialAd != null && super.isAdCached()

        override fun requestAd() {
            // Each request replaces any previous interstitial object with a new one.
            interstitialAd = PublisherInterstitialAd(CASWeakActivity.instance?.context).apply {
                adUnitId = this@AdMobInterstitialAgent.adUnitId
            }
            // Schedules loadInterstitialAd through invoke with a delay value of 30.
            CASHandler.main(30L, this)
        }

        override fun showAd() {
            // Needs an earlier requestAd; otherwise the !! throws.
            interstitialAd!!.show()
        }

        // Delayed action for requestAd
        override fun invoke() = loadInterstitialAd()

        /**
         * Calls the request to load the ad for displaying.
         * Invoked on the main thread through CASHandler.
         */
        fun loadInterstitialAd() {
            try {
                // The listener is set before loadAd so that load and show callbacks reach this
                // agent.
                interstitialAd!!.apply {
                    adListener = this@AdMobInterstitialAgent.adListener
                    loadAd(AdMobProvider.AdRequestFactory.createPublisherRequest(adSettings))
                }
            } catch (ex: Throwable) {
                onAdFailedToLoad(ex.localizedMessage)
            }
        }

        override val versionInfo = "19.5.0"
    }

}
