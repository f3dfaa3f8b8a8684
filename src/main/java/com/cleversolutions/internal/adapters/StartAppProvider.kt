/*
 * Connects the StartApp ad SDK to the mediation layer, covering SDK setup and the interstitial,
 * rewarded and banner ad agents. The provider fills in the app ID, checks it in initMain and posts
 * itself to CASHandler.main, whose invoke runs initSdk to start the SDK and register for option
 * changes. Each agent builds its SDK object in requestAd, posts itself to the main thread, and its
 * invoke runs the load there. StartApp listener callbacks are turned into the agent's onAdLoaded,
 * onAdFailedToLoad, onAdShown and related calls.
 */
package com.cleversolutions.internal.adapters

import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.BannerBase
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.banner.Mrec
import com.startapp.sdk.ads.banner.banner3d.Banner3D
import com.startapp.sdk.ads.banner.bannerstandard.BannerStandard
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.VideoListener
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.model.AdPreferences
import org.json.JSONObject

/**
 * Being a () -> Unit lets the provider pass itself to CASHandler.main as the scheduled callback.
 */
internal class StartAppProvider : MediationProvider, AdsSettings.OptionsListener, () -> Unit {

    /**
     * Set by initMain; initSdk asserts it is non-null, so initSdk must only run after initMain.
     */
    private var wrapper: MediationWrapper? = null

    override fun isEarlyInit() = false
    override val requiredVersion = "4.6.3"
    override fun getVersionAndVerify(): String = StartAppSDK.getVersion()

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
        // Set App ID as alternative field
        if (wrapper.appID.isEmpty())
            // Only an empty app ID is replaced, so a value already on the wrapper takes
            // precedence.
            wrapper.appID = info.getString("aplicationID", "ApplicationId", "")
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        // An empty ID reports failure at once and never touches the SDK or schedules initSdk.
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "App id is empty")
            return
        }
        StartAppSDK.setTestAdsEnabled(wrapper.isDemoAdMode)
        // Delay is 0, so initSdk runs on the next main-thread pass rather than inside this call.
        CASHandler.main(0L, this)
    }

    fun initSdk() {
        // This assertion sits outside the try, so a missing wrapper throws instead of being
        // reported through onInitialized.
        val wrapper = wrapper!!
        try {
            // A missing activity instance throws here inside the try and is reported as a failed
            // initialization.
            val context = CASWeakActivity.instance!!.context
            StartAppSDK.init(context, wrapper.appID, false)
            // disable sdk AdInformation eu consent dialog
            StartAppAd.enableConsent(context, false)
            StartAppAd.disableSplash()
            StartAppAd.disableAutoInterstitial()

            wrapper.settings.let {
                // Consent is only sent when known, stamped with the current time; registering on
                // optionChangedEvent routes later GDPR changes to onGDPRStateChanged.
                it.consent?.let { consent -> StartAppSDK.setUserConsent(context, "pas", System.currentTimeMillis(), consent) }
                it.optionChangedEvent.add(this)
                // Reached only if every SDK call above succeeded; any throw goes to
                // onInitialized(false, ...) instead.
                wrapper.onInitializeDelayed()
            }
        } catch (e: Throwable) {
            Log.e("CAS", "Catched StartApp", e)
            wrapper.onInitialized(false, e.localizedMessage ?: "Throwable")
        }
    }

    override operator fun invoke() {
        initSdk()
    }

    override fun onGDPRStateChanged(consent: Boolean?) {
        // A null consent is ignored, so the last value sent to the SDK stays in effect.
        if (consent != null)
            StartAppSDK.setUserConsent(CASWeakActivity.instance!!.context, "pas", System.currentTimeMillis(), consent)
    }

    /**
     * The remaining option changes are not forwarded to the SDK.
     */
    override fun onCCPAStateChanged(doNotSell: Boolean?) {}

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {}

    override fun onDebugModeChanged(enabled: Boolean) {}

    /**
     * Maps an empty string to null so callers treat a missing tag and an empty one the same way.
     */
    private fun MediationInfo.readTag(key: String): String? =
        getString(key, "", "").let {
            if (it.isEmpty()) null else it
        }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val is3d = info.getInt("banner_3DMode", 0, 0) > 0
        // Demo mode or a missing or malformed "banner_ecpm" gives 0.0, which the loader treats as
        // no floor; settings {"banner_ecpm":1.5} give 1.5.
        val minCPM = try {
            if (info.isDemo) 0.0 else JSONObject(info.settings).getDouble("banner_ecpm")
        } catch (ignored: Throwable) {
            0.0
        }
        return StartAppBannerAgent(info.readTag("banner_tag"), minCPM, is3d)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Same rule as the banner floor: the demo check comes first, and any parse failure falls
        // back to 0.0.
        val minCPM = if (info.isDemo) 0.0 else try {
            JSONObject(info.settings).getDouble("inter_ecpm")
        } catch (ignored: Throwable) {
            0.0
        }
        return StartAppFullscreenAgent(StartAppAd.AdMode.AUTOMATIC, info.readTag("inter_tag"), minCPM)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val minCPM = if (info.isDemo) 0.0 else try {
            JSONObject(info.settings).getDouble("reward_ecpm")
        } catch (ignored: Throwable) {
            0.0
        }
        return StartAppFullscreenAgent(StartAppAd.AdMode.REWARDED_VIDEO, info.readTag("reward_tag"), minCPM)
    }

    /**
     * One class serves both interstitial and rewarded; only adMode and the video listener differ.
     */
    private class StartAppFullscreenAgent(
        private val adMode: StartAppAd.AdMode,
        private val adTag: String?,
        private val minCpm: Double,
    ) : MediationAgent(), AdEventListener, AdDisplayListener, VideoListener, () -> Unit {

        /**
         * Replaced with a fresh StartAppAd on every requestAd; null until the first request.
         */
        private var startAppAd: StartAppAd? = null

        override val versionInfo: String
            get() = StartAppSDK.getVersion()

        override fun isAdReadyMainThread(): Boolean {
            return startAppAd?.isReady ?: false
        }

        /**
         * Stays false before any request; after that, readiness is answered through
         * checkAdReadyMainThread.
         */
        override val isAdReady: Boolean
            get() = startAppAd != null && checkAdReadyMainThread()

        override operator fun invoke() {
            loadAd()
        }

        override fun requestAd() {
            val ad = StartAppAd(CASWeakActivity.instance!!.context)
            // Use Rewarded to receive reward event
            if (adMode == StartAppAd.AdMode.REWARDED_VIDEO)
                ad.setVideoListener(this)
            startAppAd = ad
            // Loading runs on the main thread
            CASHandler.main(0L, this)
        }

        fun loadAd() {
            try {
                val prefs = AdPreferences()
                // Preferences are rebuilt for each load: video is muted when the settings say so,
                // the floor is applied only when positive, and the tag is set only when non-empty.
                if (adSettings.mutedAdSounds)
                    prefs.muteVideo()
                if (minCpm > 0.0)
                    prefs.setMinCpm(minCpm)
                if (!adTag.isNullOrEmpty())
                    prefs.setAdTag(adTag)
                startAppAd!!.loadAd(adMode, prefs, this)
            } catch (e: Throwable) {
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun showAd() {
            // Requires a prior requestAd; the same tag is passed so display results come back to
            // this agent.
            startAppAd!!.showAd(adTag, this)
        }

        // StartApp EventsListener
        override fun onFailedToReceiveAd(ad: Ad?) {
            // Error code 204 means no fill
            if (ad?.errorMessage?.contains("204") == true) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(ad?.errorMessage)
            }
        }

        override fun onReceiveAd(ad: Ad?) {
            onAdLoaded()
        }

        override fun adClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun adDisplayed(ad: Ad?) {
            onAdShown()
        }

        override fun adHidden(ad: Ad?) {
            onAdClosed()
        }

        override fun adNotDisplayed(ad: Ad?) {
            // When the SDK gives no message, an empty string and code -1 are reported.
            showFailed(ad?.errorMessage ?: "", -1L)
        }

        override fun onVideoCompleted() {
            onAdCompleted()
        }
    }

    private class StartAppBannerAgent(
        private val adTag: String?,
        private val minCpm: Double,
        private val use3D: Boolean,
    ) : MediationBannerAgent(), BannerListener, () -> Unit {

        /**
         * Container the mediation layer shows; replaced on every load and cleared on dispose or
         * load failure.
         */
        private var view: FrameLayout? = null
        override fun getView(): FrameLayout? {
            return view
        }

        private var banner: BannerBase? = null
        /**
         * Set by onReceiveAd and consumed by the next showAd, which uses it to decide on a
         * one-time re-attach.
         */
        private var received = false

        fun setView(view: FrameLayout?) {
            this.view = view
        }

        override fun requestAd() {
            // A banner that is already loaded is reused and reported as loaded without a new SDK
            // request.
            if (isAdReady) {
                onAdLoaded()
                return
            }
            // Records the requested size so loadBanner builds and sizes the view for it.
            loadedSize = size
            CASHandler.main(0L, this)
            super.requestAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            // The view is destroyed on the main thread before references are dropped; clearing
            // received stops a stale re-attach.
            destroyMainThread(view)
            banner = null
            setView(null)
            received = false
        }

        override val versionInfo: String
            get() = StartAppSDK.getVersion()

        override fun invoke() {
            loadBanner()
        }

        fun loadBanner() {
            try {
                val activity = CASWeakActivity.get()
                // Detaches any previous view before a new container replaces it.
                detachView()
                val container = FrameLayout(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                }
                val prefs = AdPreferences()
                if (minCpm > 0.0) prefs.setMinCpm(minCpm)
                if (!adTag.isNullOrEmpty()) prefs.setAdTag(adTag)
                // A medium rectangle always gets Mrec, even with 3D mode on; otherwise use3D
                // chooses Banner3D over Banner.
                val banner: BannerBase = when {
                    size == AdSize.MEDIUM_RECTANGLE -> Mrec(activity, prefs, this)
                    use3D -> Banner3D(activity, prefs, this)
                    else -> Banner(activity, prefs, this)
                }
                // The view and banner are stored before loading, so callbacks fired during loadAd,
                // such as onFailedToReceiveAd reading banner.errorMessage, find them.
                setView(container)
                this.banner = banner
                banner.loadAd(loadedSize.width, loadedSize.height)
                banner.context.let {
                    // The banner is sized in pixels from loadedSize and centered in a container
                    // that fills its parent.
                    container.addView(
                        banner,
                        FrameLayout.LayoutParams(
                            loadedSize.widthPixels(it),
                            loadedSize.heightPixels(it),
                            Gravity.CENTER
                        )
                    )
                }
            } catch (e: Throwable) {
                // Clears both references so getView returns null and showAd's assertion cannot use
                // a half-built banner.
                setView(null)
                banner = null
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun showAd() {
            // Asserts a banner exists, so showAd must follow a load that succeeded.
            val banner = banner!!
            super.showAd()
            // Re-attach the view once after a standard banner was received
            if (received && banner is BannerStandard) {
                // Cleared first so the detach and re-attach happen only once per received ad.
                received = false
                detachView()
                attachView()
            }
        }

        // StartApp EventsListener
        override fun onClick(v: View?) {
            onAdClicked()
        }

        /**
         * Impressions are not forwarded; shown events come from the mediation layer instead.
         */
        override fun onImpression(v: View?) {
        }

        override fun onFailedToReceiveAd(view: View?) {
            // Error code 204 means no fill
            if (banner?.errorMessage?.contains("204") == true)
                onAdFailedToLoad("No Fill")
            else
                onAdFailedToLoad(banner?.errorMessage)
        }

        override fun onReceiveAd(view: View?) {
            received = true
            onAdLoaded()
        }
    }
}
