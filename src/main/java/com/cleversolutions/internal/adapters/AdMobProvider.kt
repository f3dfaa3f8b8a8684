/*
 * Connects the AdMob SDK to the mediation layer. AdMobProvider configures and starts MobileAds,
 * then builds one agent for each ad format (banner, interstitial, rewarded) from unit IDs read out
 * of MediationInfo. Each agent creates its SDK ad object in requestAd and queues itself through
 * CASHandler.main; its invoke later runs loadAd, which is marked @MainThread. SDK callbacks come
 * back through AdMobListener, RewardedLoadCallback and RewardedCallback, which forward loads,
 * failures, shows, clicks, closes and rewards to the owning agent. Privacy and child settings flow
 * from AdsSettings into the global request configuration and into the extras that AdRequestFactory
 * adds to each request.
 */
package com.cleversolutions.internal.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.InitHold
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * The provider is its own init-complete listener and also the Function0 posted to CASHandler, so
 * the completion work in invoke uses the wrapper stored by initMain.
 */
class AdMobProvider : MediationProvider, AdsSettings.OptionsListener,
        OnInitializationCompleteListener, Function0<Unit> {

    override fun getVersionAndVerify(): String = "19.5.0"

    override val requiredVersion: String = ""

    override fun isEarlyInit(): Boolean = true

    /**
     * Set by initMain and read by invoke; while it is null, invoke releases the hold but reports
     * nothing.
     */
    private var wrapper: MediationWrapper? = null

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return AdMobBannerAgent(info.getString("banner_AdUnit",
                "ca-app-pub-3940256099942544/6300978111", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AdMobInterstitialAgent(info.getString("inter_AdUnit",
                "ca-app-pub-3940256099942544/8691691433", null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AdMobRewardedAgent(info.getString("reward_AdUnit",
                "ca-app-pub-3940256099942544/5224354917", null), false)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        val activity = CASWeakActivity.instance!!
        val context = activity.context

        // The configuration is built from the current one and set before MobileAds.initialize, so
        // the child tags and test devices apply from the first request. Test IDs are replaced only
        // when the list is non-empty; otherwise the existing ones stay.
        val builder = MobileAds.getRequestConfiguration().toBuilder()
        builder.applyChildDirectedTag(wrapper.settings.isTaggedForChildren)
        wrapper.settings.testDeviceIDs.run {
            if (isNotEmpty())
                builder.setTestDeviceIds(toList())
        }
        MobileAds.setRequestConfiguration(builder.build())
        MobileAds.disableMediationAdapterInitialization(context)
        // Registers this provider as an options listener, so later setting changes reach the
        // on...Changed overrides below.
        wrapper.settings.optionChangedEvent.add(this)

        // IronSource stays on hold until AdMob has finished initializing
        InitHold.heldNetworks().add("IronSource")

        MobileAds.initialize(context, this)
        // Applies the current mute setting right away rather than waiting for a change event.
        onMuteAdSoundsChanged(wrapper.settings.mutedAdSounds)
    }

    override fun onInitializationComplete(status: InitializationStatus?) {
        // Posts this object with no delay, so the completion work in invoke runs through
        // CASHandler rather than inside the SDK callback.
        CASHandler.post(0L, this)
    }

    override fun invoke() {
        // Releases the hold taken in initMain before reporting. The status argument is ignored, so
        // initialization is always reported as successful.
        InitHold.heldNetworks().remove("IronSource")

        wrapper?.onInitialized(true)
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        // Not supported
    }

    override fun onGDPRStateChanged(consent: Boolean?) {
        // Not supported
    }

    /**
     * Writes 1 under gad_rdp in the activity's private preferences when doNotSell is true, and
     * removes the key when it is false or null. Every edit uses a safe call, so a null editor
     * skips all of them. commit writes synchronously.
     */
    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        @SuppressLint("CommitPrefEdits")
        val editor = CASWeakActivity.get().getPreferences(Context.MODE_PRIVATE).edit()
        if (doNotSell == true) {
            editor?.putInt("gad_rdp", 1)
        } else {
            editor?.remove("gad_rdp")
        }
        editor?.commit()
    }

    /**
     * Rebuilds from the current global configuration, so only the two child-related tags change
     * and any test device IDs are kept.
     */
    override fun onTaggedForChildrenChanged(tagged: Boolean?) {
        MobileAds.getRequestConfiguration().toBuilder().apply {
            applyChildDirectedTag(tagged)
            MobileAds.setRequestConfiguration(build())
        }
    }

    /**
     * Sets the child-directed and under-age-of-consent tags together from one tri-state flag: null
     * gives UNSPECIFIED, true gives TRUE, and false, the only value left for else, gives FALSE.
     */
    private fun RequestConfiguration.Builder.applyChildDirectedTag(tagged: Boolean?) {
        when (tagged) {
            null -> {
                setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
                setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
            }
            true -> {
                setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
            }
            else -> {
                setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
            }
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        MobileAds.setAppMuted(muted)
    }

    /**
     * Keeps one AdView and reuses it across requests as long as the requested size stays the same.
     */
    private class AdMobBannerAgent(private val adUnit: String) : MediationBannerAgent(false, 3), Function0<Unit> {
        override val versionInfo: String = "19.5.0"
        private val listener = AdMobListener(this)
        private var adView: AdView? = null

        override fun requestAd() {
            // A new AdView is built only when none exists or the size differs from loadedSize; a
            // switch from BANNER to an adaptive size, for example, disposes the old view first. If
            // the view has the same size and is already ready, loaded is reported at once and no
            // load starts. Otherwise the existing view is loaded again.
            if (getView() == null || size != loadedSize) {
                disposeAd()
                loadedSize = size
                val activity = CASWeakActivity.instance!!
                val adView = AdView(activity.context)
                setAdView(adView)
                adView.setBackgroundColor(Color.TRANSPARENT)
                adView.adSize = size.toAdMobSize()
                adView.adUnitId = adUnit
            } else if (isAdReady) {
                onAdLoaded()
                return
            }
            // Defers the load to invoke, which calls loadAd, marked @MainThread.
            CASHandler.main(0L, this)
            // Refresh stays on when the ad is overpriced or the refresh interval is anything other
            // than 30. With an interval of 30 and no overprice it is false. showAd recomputes the
            // same flag.
            this.isRefreshable = isOverpriced || adSettings.bannerRefreshInterval != 30
            super.requestAd()
        }

        @MainThread
        @SuppressLint("MissingPermission")
        fun loadAd() {
            // Pauses the view and sets the listener before every load, so callbacks reach this
            // agent. Any exception, including a missing view hit by the !!, is reported as a load
            // failure instead of propagating.
            try {
                getView()!!.apply {
                    pause()
                    adListener = listener
                    loadAd(AdRequestFactory.createAdRequest(adSettings))
                }
            } catch (e: Throwable) {
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun invoke() = loadAd()

        override fun showAd() {
            this.isRefreshable = isOverpriced || adSettings.bannerRefreshInterval != 30
            super.showAd()
            // Resumes after super.showAd; hideAd mirrors this by pausing before super.hideAd.
            getView()!!.resume()
        }

        override fun hideAd() {
            getView()?.pause()
            super.hideAd()
        }

        /**
         * Receives the target that was passed to destroyMainThread. Only AdView targets are
         * destroyed; anything else is ignored.
         */
        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? AdView)?.destroy()
        }

        /**
         * Runs the base cleanup first, then hands the current view off for destruction, then
         * clears the field so the next requestAd builds a fresh view.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(getView())
            setAdView(null)
        }

        override fun getView(): AdView? {
            return adView
        }

        fun setAdView(view: AdView?) {
            adView = view
        }
    }

    /**
     * Creates a new RewardedAd on every request. usePublisherRequest chooses PublisherAdRequest
     * over AdRequest, and initRewarded passes false.
     */
    class AdMobRewardedAgent(private val adUnit: String, private val usePublisherRequest: Boolean) : MediationAgent(), Function0<Unit> {
        override val versionInfo: String = ""
        private val callback: RewardedAdCallback = RewardedCallback(this)
        private val loadCallback = RewardedLoadCallback(this)
        private var rewardedAd: RewardedAd? = null

        /**
         * Both cached and ready require a RewardedAd object. The main-thread readiness check also
         * needs isLoaded, and a null ad reads as not loaded.
         */
        override fun isAdCached(): Boolean = rewardedAd != null && super.isAdCached()

        override val isAdReady: Boolean
            get() = rewardedAd != null && checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean {
            return rewardedAd?.isLoaded ?: false
        }

        override fun requestAd() {
            val activity = CASWeakActivity.instance!!
            val rewardAd = RewardedAd(activity.context, adUnit)
            rewardedAd = rewardAd
            CASHandler.main(0L, this)
        }

        @SuppressLint("MissingPermission")
        @MainThread
        fun loadAd() {
            // Anything thrown while loading, including a null ad hit by the !!, is reported
            // through onAdFailedToLoad. Otherwise results arrive through loadCallback.
            try {
                if (usePublisherRequest) {
                    rewardedAd!!.loadAd(AdRequestFactory.createPublisherRequest(adSettings), loadCallback)
                } else {
                    rewardedAd!!.loadAd(AdRequestFactory.createAdRequest(adSettings), loadCallback)
                }
            } catch (e: Throwable) {
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun invoke() = loadAd()

        override fun showAd() {
            // Show events and the reward come back through callback, not through AdMobListener.
            rewardedAd!!.show(CASWeakActivity.get(), callback)
        }

        override fun disposeAd() {
            // Dropping the reference makes isAdCached and isAdReady false until the next
            // requestAd.
            rewardedAd = null
            super.disposeAd()
        }
    }

    /**
     * Maps AdListener events to agent calls: an opened ad counts as shown, and leaving the
     * application counts as a click.
     */
    class AdMobListener(private val agent: MediationAgent) : AdListener() {
        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdClosed() {
            agent.onAdClosed()
        }

        override fun onAdOpened() {
            agent.onAdShown()
        }

        /**
         * A null error becomes "Unknown error" and code 3 becomes "No Fill". Every other code
         * passes the SDK message through.
         */
        override fun onAdFailedToLoad(error: LoadAdError?) {
            if (error == null) agent.onAdFailedToLoad("Unknown error")
            else if (error.code == 3) agent.onAdFailedToLoad("No Fill")
            else agent.onAdFailedToLoad(error.message)
        }

        override fun onAdLeftApplication() {
            agent.onAdClicked()
        }
    }

    private class RewardedCallback(private val agent: MediationAgent) : RewardedAdCallback() {
        override fun onRewardedAdOpened() {
            agent.onAdShown()
        }

        /**
         * Show failures always pass 0L as the second argument, and a null error is reported as
         * "Unknown error".
         */
        override fun onRewardedAdFailedToShow(error: AdError?) {
            if (error == null)
                agent.showFailed("Unknown error", 0L)
            else
                agent.showFailed(error.message, 0L)
        }

        override fun onRewardedAdClosed() {
            agent.onAdClosed()
        }

        /**
         * The reward item's type and amount are ignored; any earned reward counts as completion.
         */
        override fun onUserEarnedReward(item: RewardItem) {
            agent.onAdCompleted()
        }
    }

    private class RewardedLoadCallback(private val agent: MediationAgent) : RewardedAdLoadCallback() {
        override fun onRewardedAdLoaded() {
            agent.onAdLoaded()
        }

        /**
         * Uses the same mapping as AdMobListener.onAdFailedToLoad: null first, then code 3, then
         * the SDK message.
         */
        override fun onRewardedAdFailedToLoad(error: LoadAdError?) {
            if (error == null) agent.onAdFailedToLoad("Unknown error")
            else if (error.code == 3) agent.onAdFailedToLoad("No Fill")
            else agent.onAdFailedToLoad(error.message)
        }
    }

    /**
     * Builds a fresh InterstitialAd for each request and sets the unit ID and shared listener
     * before loading, so load, show and click events all go through AdMobListener.
     */
    private class AdMobInterstitialAgent(private val adUnit: String) : MediationAgent(), Function0<Unit> {
        override val versionInfo: String = "19.5.0"
        private val listener: AdMobListener = AdMobListener(this)
        private var interstitialAd: InterstitialAd? = null

        override fun isAdCached(): Boolean = interstitialAd != null && super.isAdCached()

        override val isAdReady: Boolean
            get() = interstitialAd != null && this.checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean {
            return interstitialAd?.isLoaded ?: false
        }

        override fun requestAd() {
            val activity = CASWeakActivity.instance!!
            val interstitialAd = InterstitialAd(activity.context)
            interstitialAd.adUnitId = adUnit
            interstitialAd.adListener = listener
            this.interstitialAd = interstitialAd
            CASHandler.main(0L, this)
        }

        @SuppressLint("MissingPermission")
        @MainThread
        fun loadAd() {
            try {
                interstitialAd!!.loadAd(AdRequestFactory.createAdRequest(adSettings))
            } catch (e: Throwable) {
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun invoke() = loadAd()

        override fun showAd() = interstitialAd!!.show()

        override fun disposeAd() {
            // Dropping the reference makes isAdCached and isAdReady false until the next
            // requestAd.
            interstitialAd = null
            super.disposeAd()
        }
    }

    /**
     * Both builders attach an extras bundle for AdMobAdapter even when it is empty. "npa" = "1" is
     * added only when consent is exactly false (null adds nothing), and "rdp" = 1 only when
     * doNotSell is true. For example, consent false with doNotSell null yields only npa.
     */
    companion object AdRequestFactory {
        fun createAdRequest(settings: AdsSettings): AdRequest {
            val builder = AdRequest.Builder()
            val extras = Bundle()
            if (settings.consent == false) {
                extras.putString("npa", "1")
            }
            if (settings.doNotSell == true) {
                extras.putInt("rdp", 1)
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            return builder.build()
        }

        fun createPublisherRequest(settings: AdsSettings): PublisherAdRequest {
            val builder = PublisherAdRequest.Builder()
            val extras = Bundle()
            if (settings.consent == false) {
                extras.putString("npa", "1")
            }
            if (settings.doNotSell == true) {
                extras.putInt("rdp", 1)
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            return builder.build()
        }

        /**
         * The checks run in order: exact BANNER, then any adaptive size (anchored adaptive for the
         * current orientation at this width), then LEADERBOARD and MEDIUM_RECTANGLE. Any other
         * size falls back to BANNER.
         */
        fun com.cleversolutions.ads.AdSize.toAdMobSize(): AdSize {
            return when {
                this == com.cleversolutions.ads.AdSize.BANNER -> AdSize.BANNER
                this.isAdaptive -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(CASWeakActivity.instance!!.context, width)
                this == com.cleversolutions.ads.AdSize.LEADERBOARD -> AdSize.LEADERBOARD
                this == com.cleversolutions.ads.AdSize.MEDIUM_RECTANGLE -> AdSize.MEDIUM_RECTANGLE
                else -> AdSize.BANNER
            }
        }
    }
}
