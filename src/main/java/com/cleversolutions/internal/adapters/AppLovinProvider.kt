/*
 * Adapts the AppLovin SDK to the mediation framework. It reads the SDK key and zone ids from
 * MediationInfo and starts the SDK with the wrapper's mute, debug and test-device settings. It
 * also pushes privacy options to AppLovinPrivacySettings, both at start and whenever AdsSettings
 * reports a change. Each inner agent turns AppLovin load, display, click and playback callbacks
 * into the matching MediationAgent calls. The agents call sdk with `!!`, so they depend on
 * initMain having created it first.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Point
import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity

/**
 * Is registered as an AdsSettings option listener so later setting changes reach the running SDK,
 * and serves as the SDK initialization listener.
 */
class AppLovinProvider : MediationProvider, AdsSettings.OptionsListener,
    AppLovinSdk.SdkInitializationListener {

    override val requiredVersion = "9.14.6"

    override fun getVersionAndVerify(): String = AppLovinSdk.VERSION

    override fun isEarlyInit() = false

    private var sdk: AppLovinSdk? = null
    private var wrapper: MediationWrapper? = null

    /**
     * An empty appID reports failure and returns before the listener is registered or the SDK is
     * touched; prepareSettings is where an empty appID gets filled from MediationInfo.
     */
    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "SDK Key Not found")
            return
        }
        val context = CASWeakActivity.instance!!.context

        // Registering comes before the current values are applied, so a change made after this
        // point still arrives through the callbacks. Each privacy option is applied now only when
        // it is non-null.
        wrapper.settings.optionChangedEvent.add(this)
        // Set GDPR option
        wrapper.settings.consent?.let { onGDPRStateChanged(it) }
        // Set CCPA option
        wrapper.settings.doNotSell?.let { onCCPAStateChanged(it) }
        // Set Tag For Children option
        wrapper.settings.isTaggedForChildren?.let { onTaggedForChildrenChanged(it) }

        val settings = AppLovinSdkSettings()
        settings.isMuted = wrapper.settings.mutedAdSounds
        settings.isVerboseLogging = wrapper.settings.debugMode
        // Test device ids are assigned only when at least one is configured, leaving the SDK
        // default otherwise.
        if (wrapper.settings.testDeviceIDs.isNotEmpty())
            settings.testDeviceAdvertisingIds = wrapper.settings.testDeviceIDs.toList()

        sdk = AppLovinSdk.getInstance(wrapper.appID, settings, context)
        // Passing this makes onSdkInitialized the place where success is reported to the wrapper.
        sdk!!.initializeSdk(this)
    }

    /**
     * A key already present in the wrapper wins; the MediationInfo value is read only when appID
     * is empty.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
        if (wrapper.appID.isEmpty()) {
            wrapper.appID = info.getString(
                "SDK_KEY",
                "YOUR_APPLOVIN_SDK_KEY",
                ""
            )
        }
    }

    /**
     * The configuration is ignored and success is always reported.
     */
    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration?) {
        wrapper?.onInitialized(true)
    }

    override fun onDebugModeChanged(debugMode: Boolean) {
        sdk?.settings?.isVerboseLogging = debugMode
    }

    /**
     * A null consent is sent as false, so unknown consent counts as no consent.
     */
    override fun onGDPRStateChanged(consent: Boolean?) {
        AppLovinPrivacySettings.setHasUserConsent(
            consent == true,
            CASWeakActivity.instance!!.context
        )
    }

    /**
     * A null value is sent as true, so an unknown CCPA state is treated as opted out of sale; only
     * an explicit false allows sale.
     */
    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        AppLovinPrivacySettings.setDoNotSell(
            doNotSell == null || doNotSell,
            CASWeakActivity.instance!!.context
        )
    }

    /**
     * A null value is sent as false, meaning not age restricted.
     */
    override fun onTaggedForChildrenChanged(taggedForChildren: Boolean?) {
        AppLovinPrivacySettings.setIsAgeRestrictedUser(
            taggedForChildren == true,
            CASWeakActivity.instance!!.context
        )
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        sdk?.settings?.isMuted = muted
    }

    /**
     * An empty banner zone makes BannerAgent load by ad size instead of by zone id; the same holds
     * for the other agents.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val zone = info.getString("banner_zoneID", "", "")
        return BannerAgent(zone)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val zone = info.getString("inter_zoneID", "YOUR_INTERSTITIAL_ZONE_ID", "")
        return InterstitialAgent(zone)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val zone = info.getString("reward_zoneID", "YOUR_REWARDED_ZONE_ID", "")
        return RewardedAgent(zone)
    }

    /**
     * Maps AppLovin load error codes to failure messages, and for some codes passes a second float
     * argument. For example, 204 gives "No Fill" with 60f, -102 gives "Fetch ad timeout" with no
     * second argument, and an unlisted code such as 5 gives "UNSPECIFIED_ERROR 5".
     */
    fun handleFailure(agent: MediationAgent, errorCode: Int) {
        when (errorCode) {
            204 -> agent.onAdFailedToLoad("No Fill", 60f)
            -7 -> agent.onAdFailedToLoad(
                "Invalid Zone",
                120f
            )
            -102 -> agent.onAdFailedToLoad("Fetch ad timeout")
            -103 -> agent.onAdFailedToLoad("No net")
            -800 -> agent.onAdFailedToLoad(
                "Invalid response or wrong OS",
                120f
            )
            -22 -> agent.onAdFailedToLoad("SDK Disabled", 120f)
            -900 -> agent.onAdFailedToLoad("Invalid URL", 120f)
            else -> agent.onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode")
        }
    }

    /**
     * Creates its AppLovinAdView lazily on the first received ad and reuses it for later ads.
     */
    private inner class BannerAgent(private val zone: String) : MediationBannerAgent(),
        AppLovinAdClickListener, AppLovinAdLoadListener {

        private var view: AppLovinAdView? = null

        override fun getView() = view

        override val versionInfo: String
            get() = AppLovinSdk.VERSION

        override fun disposeAd() {
            super.disposeAd()
            // The view is handed to destroyMainThread; onDestroyMainThread below calls destroy on
            // it when the target is an AppLovinAdView.
            destroyMainThread(view)
            view = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is AppLovinAdView) target.destroy()
        }

        /**
         * A request goes ahead only when the size index is usable. Either the last loaded size
         * still equals the current size with a non-negative index, or findClosestSize picks
         * between 320x50 (index 0) and 728x90 (index 1). Otherwise the method returns without any
         * callback.
         */
        override fun requestAd() {
            val banner = loadedSize == size && loadedSizeIndex >= 0
                    || findClosestSize(Point(320, 50), Point(728, 90)) >= 0
            if (!banner) return
            // An ad that is already ready is reported as loaded again instead of being fetched.
            if (isAdReady) {
                onAdLoaded()
            } else {
                if (zone.isEmpty())
                    sdk!!.adService.loadNextAd(adSize, this)
                else
                    sdk!!.adService.loadNextAdForZoneId(zone, this)
                // The base requestAd runs after the AppLovin load has started.
                super.requestAd()
            }
        }

        override fun showAd() {
            super.showAd()
            // Needs a view, which exists only after adReceived has rendered at least one ad.
            view!!.resume()
        }

        override fun hideAd() {
            // Pauses before the base hideAd runs.
            view?.pause()
            super.hideAd()
        }

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }

        /**
         * A null ad is treated as a load failure. Errors from creating the view or from the adSize
         * getter are caught and reported as failures with the exception text.
         */
        override fun adReceived(ad: AppLovinAd?) {
            if (ad == null) {
                onAdFailedToLoad("Ad lost view")
            } else {
                try {
                    var adView = view
                    if (adView == null) {
                        adView = AppLovinAdView(
                            sdk,
                            adSize,
                            CASWeakActivity.instance!!.context
                        )
                        adView.adClickListener = this
                        view = adView
                    }
                    adView.renderAd(ad)
                    onAdLoaded()
                } catch (e: Throwable) {
                    onAdFailedToLoad(e.toString())
                }
            }
        }

        override fun failedToReceiveAd(errorCode: Int) = handleFailure(this, errorCode)

        /**
         * Turns loadedSizeIndex into an AppLovin size: 0 gives BANNER, 1 gives LEADER, and any
         * other index throws.
         */
        private val adSize: AppLovinAdSize
            get() = when (loadedSizeIndex) {
                0 -> AppLovinAdSize.BANNER
                1 -> AppLovinAdSize.LEADER
                else -> throw Exception("Wrong size")
            }
    }

    /**
     * Keeps the last received ad and shows it in a new AppLovinInterstitialAd dialog on each
     * showAd.
     */
    private inner class InterstitialAgent(private val zone: String) : MediationAgent(),
        AppLovinAdLoadListener,
        AppLovinAdDisplayListener,
        AppLovinAdClickListener {

        private var ad: AppLovinAd? = null

        override val versionInfo: String
            get() = AppLovinSdk.VERSION

        /**
         * Both a stored ad and the base class check are needed for the ad to count as cached.
         */
        override fun isAdCached(): Boolean = ad != null && super.isAdCached()

        override fun requestAd() {
            if (zone.isEmpty())
                sdk!!.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this)
            else
                sdk!!.adService.loadNextAdForZoneId(zone, this)
        }

        override fun showAd() {
            val dialog = AppLovinInterstitialAd.create(sdk, CASWeakActivity.instance!!.context)
            dialog.adClickListener = this
            dialog.adDisplayListener = this
            dialog.showAndRender(ad)
        }

        override fun adReceived(ad: AppLovinAd?) {
            this.ad = ad
            onAdLoaded()
        }

        override fun adDisplayed(ad: AppLovinAd?) = onAdShown()

        override fun adHidden(ad: AppLovinAd?) = onAdClosed()

        override fun adClicked(ad: AppLovinAd?) = onAdClicked()

        override fun failedToReceiveAd(errorCode: Int) {
            // Clearing the stored ad makes isAdCached return false after a failed load.
            this.ad = null
            handleFailure(this, errorCode)
        }
    }

    /**
     * Uses a single AppLovinIncentivizedInterstitial, created on the first request and preloaded
     * again on each later request.
     */
    private inner class RewardedAgent(private val zone: String) : MediationAgent(),
        AppLovinAdVideoPlaybackListener,
        AppLovinAdLoadListener,
        AppLovinAdDisplayListener,
        AppLovinAdClickListener {

        private var incentivizedAd: AppLovinIncentivizedInterstitial? = null

        override val versionInfo: String
            get() = AppLovinSdk.VERSION

        /**
         * Readiness comes from the SDK object rather than from the received ad, which is not
         * stored.
         */
        override fun isAdCached(): Boolean = incentivizedAd?.isAdReadyToDisplay == true
                && super.isAdCached()

        override fun requestAd() {
            var incentivizedAd = this.incentivizedAd
            if (incentivizedAd == null) {
                incentivizedAd = if (zone.isEmpty())
                    AppLovinIncentivizedInterstitial.create(sdk)
                else
                    AppLovinIncentivizedInterstitial.create(zone, sdk)
                this.incentivizedAd = incentivizedAd
            }
            incentivizedAd.preload(this)
        }

        override fun showAd() {
            // This agent is passed as the playback, display and click listener. Reward completion
            // is judged only in videoPlaybackEnded.
            incentivizedAd!!.show(
                CASWeakActivity.instance!!.context, null,
                this, this, this
            )
        }

        override fun adReceived(ad: AppLovinAd?) {
            onAdLoaded()
        }

        override fun adDisplayed(ad: AppLovinAd?) = onAdShown()

        override fun adHidden(ad: AppLovinAd?) = onAdClosed()

        override fun adClicked(ad: AppLovinAd?) = onAdClicked()

        override fun videoPlaybackBegan(ad: AppLovinAd?) {}

        /**
         * onAdCompleted fires only when the SDK reports the video as fully watched; percentViewed
         * is ignored.
         */
        override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
            if (fullyWatched) onAdCompleted()
        }

        override fun failedToReceiveAd(errorCode: Int) = handleFailure(this, errorCode)
    }
}
