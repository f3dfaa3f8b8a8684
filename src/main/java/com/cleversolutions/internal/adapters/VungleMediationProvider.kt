/*
 * Connects the Vungle SDK to the mediation framework. The provider reads the app ID and placement
 * IDs from MediationInfo, starts Vungle in initMain and passes privacy settings on to it.
 * Fullscreen agents load and play one placement through Vungle's static calls. The banner agent
 * picks a banner or an MREC placement from the loaded size index and builds its own view. Every
 * agent compares the placement ID in each SDK callback with its own and ignores callbacks for
 * other placements. The wrapper stored by initMain is the one that onSuccess and onError report
 * to, so those callbacks rely on initMain having run first.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Point
import android.util.Log
import android.view.Gravity
import android.widget.RelativeLayout
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.vungle.warren.AdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.VungleNativeAd
import com.vungle.warren.VungleSettings
import com.vungle.warren.error.VungleException

class VungleMediationProvider : MediationProvider,
    AdsSettings.OptionsListener, InitCallback {

    override val requiredVersion = "6.8.1"

    /**
     * Reads VERSION_NAME from the Vungle BuildConfig by reflection, so Class.forName or getField
     * throws when the SDK classes are absent.
     */
    override fun getVersionAndVerify(): String {
        val sdkClass = Class.forName("com.vungle.warren.BuildConfig")
        val field = sdkClass.getField("VERSION_NAME")
        return field.get(null) as String
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
        // An app ID already set on the wrapper wins; the "ApplicationID" entry is read only when
        // the wrapper's ID is empty.
        if (wrapper.appID.isEmpty()) {
            wrapper.appID = info.getString("ApplicationID", "YOUR_VUNGLE_APP_ID", "")
        }
    }

    //region ------- Initialize SDK -------

    private var wrapper: MediationWrapper? = null

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        // With an empty app ID, failure is reported and Vungle.init is never called, so neither
        // init callback fires.
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not Found")
            return
        }
        val settings = VungleSettings.Builder().run {
            disableBannerRefresh()
            build()
        }
        // Passing this as the InitCallback sends the result to onSuccess or onError below; the !!
        // throws if no weak activity instance is set.
        Vungle.init(wrapper.appID, CASWeakActivity.instance!!.context, this, settings)
    }

    /**
     * Pushes the current CCPA and GDPR states before reporting success, then registers for option
     * changes so later changes reach the privacy methods at the end of the class.
     */
    override fun onSuccess() {
        wrapper?.apply {
            onCCPAStateChanged(settings.doNotSell)
            onGDPRStateChanged(settings.consent)
            settings.optionChangedEvent.add(this@VungleMediationProvider)
            onInitialized(true)
        } ?: Log.e("CAS", "Vungle initialize not found Network Wrapper")
    }

    override fun onError(exception: VungleException?) {
        try {
            val wrapper = wrapper!!
            if (exception != null && exception.exceptionCode == 9) {
                // Only exception code 9 schedules a second initMain with the same wrapper after 20
                // seconds. The failure is still reported at once below, so a retry that succeeds
                // reports onInitialized(true) after an earlier false.
                CASHandler.post(20_000L) { // Repeat Init call
                    initMain(wrapper)
                }
            }
        } catch (t: ClassCastException) {
            Log.e("CAS", "Catched ", t)
        }
        wrapper!!.onInitialized(false, exception?.localizedMessage ?: "Unknown error")
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {
    }

    //endregion

    //region ------- Init Fullscreen Agents -------

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Interstitial and rewarded ads share VungleFullscreenAgent; only the info key that gives
        // the placement differs.
        return VungleFullscreenAgent(info.getString("inter_PlacementID", "INTERSECOND-0096367", null), this)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return VungleFullscreenAgent(info.getString("reward_PlacementID", "REWARDEDFIRST-0141133", null), this)
    }

    private class VungleFullscreenAgent(
        private val placement: String,
        private val provider: VungleMediationProvider
    ) : MediationAgent(), LoadAdCallback, PlayAdCallback {

        override val versionInfo = "6.8.1"

        override fun requestAd() {
            Vungle.loadAd(placement, this)
        }

        override fun showAd() {
            val adConfig = AdConfig()
            adConfig.setMuted(adSettings.mutedAdSounds)
            Vungle.playAd(placement, adConfig, this)
        }

        /**
         * Readiness comes from isAdReadyMainThread below, reached through the base class's
         * checkAdReadyMainThread.
         */
        override val isAdReady: Boolean
            get() = checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean {
            return Vungle.canPlayAd(placement)
        }

        //region ------- Callbacks -------

        override fun onAdLoad(placementReferenceId: String?) {
            // Each callback compares the ID with this agent's placement, so events for another
            // placement are ignored.
            if (placementReferenceId == placement) {
                onAdLoaded()
            }
        }

        override fun onAdStart(placementReferenceId: String?) {
            if (placementReferenceId == placement) {
                onAdShown()
            }
        }

        override fun onAdClick(placementReferenceId: String?) {
            if (placementReferenceId == placement) {
                onAdClicked()
            }
        }

        override fun onAdRewarded(placementReferenceId: String?) {
            if (placementReferenceId == placement) {
                // A rewarded callback is reported to the framework as a completed view.
                onAdCompleted()
            }
        }

        override fun onAdEnd(placementReferenceId: String?) {
            if (placementReferenceId == placement) {
                onAdClosed()
            }
        }

        /**
         * This three-argument overload does nothing; closing is reported only from the
         * single-argument onAdEnd above.
         */
        override fun onAdEnd(placementReferenceId: String?, wasSuccessfulView: Boolean,
                             wasCallToActionClicked: Boolean) {
        }

        override fun onAdLeftApplication(placementReferenceId: String?) {
        }

        override fun onAdViewed(placementReferenceId: String?) {
        }

        override fun onError(placementReferenceId: String?, exception: VungleException?) {
            // Code 9 is passed to the provider's init handler whatever the placement. That handler
            // schedules a re-init and reports init failure, and this agent gets no load failure.
            if (exception != null && exception.exceptionCode == 9) {
                provider.onError(exception)
            } else if (placementReferenceId == placement) {
                // Code 1 is reported as "No Fill"; any other error passes its message on, or
                // "Unknown error" when the exception is null.
                if (exception != null && exception.exceptionCode == 1) {
                    onAdFailedToLoad("No Fill")
                } else {
                    onAdFailedToLoad(exception?.localizedMessage ?: "Unknown error")
                }
            }
        }

        //endregion
    }

    //endregion

    //region ------- Init Banner Agent -------

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // The empty-string fallback turns a missing key into "". The Error is thrown only when
        // both placements are empty; with one empty, the agent fails later, at load time, for that
        // format.
        val bannerPlacement = info.getString("banner_PlacementID", "TESTBANNER-8813708", "")
        val mrecPlacement = info.getString("banner_MREC", "FIRSTMREC-8912140", "")
        if (bannerPlacement.isEmpty() && mrecPlacement.isEmpty())
            throw Error("Empty ID")
        return VungleBannerAgent(bannerPlacement, mrecPlacement)
    }

    private class VungleBannerAgent(
        private val bannerPlacement: String,
        private val mrecPlacement: String
    ) : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

        override val versionInfo = "6.8.1"

        /**
         * Container that holds the rendered ad; onAdLoad creates it on first use.
         */
        private var view: RelativeLayout? = null
        override fun getView(): RelativeLayout? {
            return view
        }

        fun setView(view: RelativeLayout?) {
            this.view = view
        }

        private var banner: VungleBanner? = null
        private var nativeAd: VungleNativeAd? = null

        private fun isMrec(): Boolean {
            // Index 3 is the MREC format, matching the VUNGLE_MREC case in getBannerSize.
            return loadedSizeIndex == 3
        }

        private fun getBannerSize(): AdConfig.AdSize {
            // For example, index 2 gives BANNER_LEADERBOARD, and 0 or any unlisted index falls
            // back to BANNER_SHORT.
            return when (loadedSizeIndex) {
                1 -> AdConfig.AdSize.BANNER
                2 -> AdConfig.AdSize.BANNER_LEADERBOARD
                3 -> AdConfig.AdSize.VUNGLE_MREC
                else -> AdConfig.AdSize.BANNER_SHORT
            }
        }

        private fun createLayoutParams(): RelativeLayout.LayoutParams {
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
            return params
        }

        override fun requestAd() {
            // A size is picked again only when the requested size changed or no index has been
            // chosen. A negative result from findClosestSize ends the request here with no load or
            // failure callback.
            if (loadedSize != size || loadedSizeIndex < 0) {
                if (findClosestSize(Point(300, 50), Point(320, 50), Point(728, 90),
                        Point(300, 250)) < 0) return
            }
            // A ready cached ad is reported at once. Otherwise the old ad is disposed first, so
            // banner and nativeAd never point at the previous ad while a new one loads.
            if (isAdReady) {
                onAdLoaded()
            } else {
                disposeAd()
                loadAdInternal(this)
                super.requestAd()
            }
        }

        /**
         * Relies on onAdLoad having set view and the ad object for the current format; the !!
         * throws otherwise.
         */
        override fun showAd() {
            super.showAd()
            if (isMrec()) {
                val vungleNativeAd = nativeAd!!
                val nativeAdView = vungleNativeAd.renderNativeView()
                view!!.addView(nativeAdView, createLayoutParams())
                vungleNativeAd.setAdVisibility(true)
            } else {
                val vungleBanner = banner!!
                view!!.addView(vungleBanner, createLayoutParams())
                vungleBanner.setAdVisibility(true)
            }
        }

        /**
         * Hides the ad for the current format, then detaches it by clearing the container, so a
         * later showAd can add it again.
         */
        override fun hideAd() {
            if (isMrec()) {
                nativeAd?.setAdVisibility(false)
            } else {
                banner?.setAdVisibility(false)
            }
            view?.removeAllViews()
            super.hideAd()
        }

        private fun loadAdInternal(callback: LoadAdCallback) {
            if (isMrec()) {
                // An empty placement for the chosen format fails at once with no SDK call. MREC
                // ads load muted through Vungle.loadAd with an explicit size; the other sizes load
                // through Banners.
                if (mrecPlacement.isEmpty()) return onAdFailedToLoad("Undefined zone for size")
                val adConfig = AdConfig()
                adConfig.adSize = getBannerSize()
                adConfig.setMuted(true)
                Vungle.loadAd(mrecPlacement, adConfig, callback)
            } else {
                if (bannerPlacement.isEmpty()) return onAdFailedToLoad("Undefined zone for size")
                Banners.loadBanner(bannerPlacement, getBannerSize(), callback)
            }
        }

        /**
         * Each old ad object goes to destroyMainThread, which ends in onDestroyMainThread below,
         * before both fields are cleared.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(banner)
            destroyMainThread(nativeAd)
            banner = null
            nativeAd = null
        }

        /**
         * Each ad type gets its own teardown: destroyAd for banners and finishDisplayingAd for
         * native MREC ads. Both are made invisible first.
         */
        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            when (target) {
                is VungleBanner -> {
                    target.setAdVisibility(false)
                    target.destroyAd()
                }
                is VungleNativeAd -> {
                    target.setAdVisibility(false)
                    target.finishDisplayingAd()
                }
            }
        }

        /**
         * Reports not cached when the object for the current format is missing; otherwise the base
         * class decides.
         */
        override fun isAdCached(): Boolean {
            if (isMrec() && nativeAd == null) return false
            if (!isMrec() && banner == null) return false
            return super.isAdCached()
        }

        //region ------- Callbacks -------

        override fun onAdLoad(placementReferenceId: String?) {
            // The container is created on the first successful load, using the weak activity's
            // context.
            if (view == null) setView(RelativeLayout(CASWeakActivity.instance!!.context))
            if (isMrec()) {
                // A load for the other format's placement counts as a failure, because only the
                // current format's placement can be shown.
                if (placementReferenceId != mrecPlacement) {
                    return onAdFailedToLoad("Loaded wrong Ad format placement: $placementReferenceId")
                }
                val adConfig = AdConfig()
                adConfig.setMuted(true)
                adConfig.adSize = AdConfig.AdSize.VUNGLE_MREC
                val vungleNativeAd = Vungle.getNativeAd(mrecPlacement, adConfig, this)
                // renderNativeView is called here to check that resources exist. showAd renders
                // again to get the view it adds, and the ad stays invisible until then.
                if (vungleNativeAd?.renderNativeView() == null) {
                    return onAdFailedToLoad("Missing resources")
                }
                nativeAd = vungleNativeAd
                vungleNativeAd.setAdVisibility(false)
            } else {
                if (placementReferenceId != bannerPlacement) {
                    return onAdFailedToLoad("Loaded wrong Ad format placement: $placementReferenceId")
                }
                val vungleBanner = Banners.getBanner(bannerPlacement, getBannerSize(), this)
                if (vungleBanner == null) return onAdFailedToLoad("Missing resources")
                banner = vungleBanner
                // The banner is rendered now but kept hidden and centred until showAd adds it to
                // the container; lifecycle management is turned off on the banner.
                vungleBanner.disableLifeCycleManagement(true)
                vungleBanner.renderAd()
                vungleBanner.setAdVisibility(false)
                vungleBanner.setGravity(Gravity.CENTER)
            }
            onAdLoaded()
        }

        override fun onError(placementReferenceId: String?, exception: VungleException?) {
            // Errors are accepted for either placement, whichever format is current, and mapped as
            // in the fullscreen agent.
            if (placementReferenceId == bannerPlacement || placementReferenceId == mrecPlacement) {
                if (exception != null && exception.exceptionCode == 1) {
                    onAdFailedToLoad("No Fill")
                } else {
                    onAdFailedToLoad(exception?.localizedMessage ?: "Unknown error")
                }
            }
        }

        override fun onAdStart(placementReferenceId: String?) {
        }

        override fun onAdEnd(placementReferenceId: String?, completed: Boolean, isCTAClicked: Boolean) {
        }

        override fun onAdEnd(placementReferenceId: String?) {
        }

        override fun onAdRewarded(placementReferenceId: String?) {
        }

        override fun onAdLeftApplication(placementReferenceId: String?) {
        }

        override fun onAdClick(placementReferenceId: String?) {
            // Clicks count for either placement; every other playback callback in this agent is a
            // no-op.
            if (placementReferenceId == bannerPlacement || placementReferenceId == mrecPlacement) {
                onAdClicked()
            }
        }

        override fun onAdViewed(placementReferenceId: String?) {
        }

        //endregion
    }

    //endregion

    //region ------- Privacy -------

    override fun onGDPRStateChanged(isAgreed: Boolean?) {
        // A null state leaves Vungle unchanged. Otherwise true maps to OPTED_IN, and "1.0" is
        // passed as the second argument.
        if (isAgreed != null) Vungle.updateConsentStatus(
            if (isAgreed) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, "1.0")
    }

    override fun onCCPAStateChanged(isDoNotSell: Boolean?) {
        // The mapping is inverted: do-not-sell true sends OPTED_OUT, false sends OPTED_IN, and
        // null sends nothing.
        if (isDoNotSell != null) Vungle.updateCCPAStatus(
            if (isDoNotSell) Vungle.Consent.OPTED_OUT else Vungle.Consent.OPTED_IN)
    }

    /**
     * The child-tagging, mute and debug option changes are accepted but not passed on to Vungle.
     */
    override fun onTaggedForChildrenChanged(isTaggedForChild: Boolean?) {
    }

    override fun onMuteAdSoundsChanged(newValue: Boolean) {
    }

    override fun onDebugModeChanged(newValue: Boolean) {
    }

    //endregion
}
