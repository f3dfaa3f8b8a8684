/*
 * Connects the SuperAwesome ad SDK to a mediation framework, supplying one banner agent type and
 * fullscreen agents for interstitial and rewarded placements. During initMain the provider
 * registers itself as the listener for the SDK's interstitial and video events. It then routes
 * each event by placement id to the FullscreenAgent stored in one of two maps. Banner agents
 * instead listen on the SABannerAd views they create. Fullscreen agents must be created through
 * initInterstitial or initRewarded before any event for their placement can reach them.
 */
package com.cleversolutions.internal.adapters

import android.util.Log
import android.view.ViewGroup
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

class SuperAwesomeProvider : MediationProvider, SAInterface {

    /**
     * Interstitial agents keyed by placement id; createAgent fills this map and onEvent reads it.
     */
    private val interstitialAgents = mutableMapOf<Int, FullscreenAgent>()
    /**
     * Kept apart from interstitialAgents, so one placement id can be registered once as
     * interstitial and once as rewarded.
     */
    private val rewardedAgents = mutableMapOf<Int, FullscreenAgent>()
    override val requiredVersion: String
        get() = "7.2.14"

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    override fun getVersionAndVerify(): String {
        // Reads the SDK version by reflection, so a missing class or field surfaces as one of the
        // declared exceptions.
        return Class.forName("tv.superawesome.sdk.BuildConfig")
                .getField("VERSION_NAME")
                .get(null) as String
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(1)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // Each banner size has its own placement id; BannerAgent treats an id below 1 as meaning
        // there is no placement for that size.
        return BannerAgent(info.getInt("banner_Id", 30471, 0), info.getInt("banner_tablet", 30475, 0),
                info.getInt("banner_mpu", 30472, 0), info.isDemo)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // An isInterVideo value above 0 routes this interstitial through the video SDK calls
        // instead of the interstitial ones.
        return createAgent(info.getInt("inter_Id", 30473, null),
                info.getInt("isInterVideo", 0, 0) > 0, false, info.isDemo)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Rewarded placements always use the video SDK and report completion when the ad ends.
        return createAgent(info.getInt("reward_Id", 30479, null), true, true, info.isDemo)
    }

    private fun createAgent(placementId: Int, isVideo: Boolean, rewardOnEnd: Boolean,
                            testMode: Boolean): FullscreenAgent {
        val agent = FullscreenAgent(placementId, isVideo, rewardOnEnd)
        if (rewardOnEnd) {
            // A duplicate id throws an Error rather than replacing the agent, because onEvent
            // could reach only one agent per id in each map.
            if (rewardedAgents.containsKey(placementId)) throw Error("Placement already exist")
            rewardedAgents[placementId] = agent
        } else {
            if (interstitialAgents.containsKey(placementId)) throw Error("Placement already exist")
            interstitialAgents[placementId] = agent
        }
        // Test mode is switched on for the whole SDK ad class, not just for this placement.
        if (testMode) {
            if (isVideo) {
                SAVideoAd.enableTestMode()
            } else {
                SAInterstitialAd.enableTestMode()
            }
        }
        return agent
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun initMain(wrapper: MediationWrapper) {
        val app = CASWeakActivity.get().application
        // The provider becomes the single listener for both fullscreen ad types and fans events
        // out by id.
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        AwesomeAds.init(app, wrapper.settings.debugMode)
        wrapper.onInitializeDelayed()
    }

    override fun onEvent(id: Int, event: SAEvent?) {
        // Both maps are checked, so an id registered as both interstitial and rewarded delivers
        // the event to both agents.
        interstitialAgents[id]?.handleEvent(event)
        rewardedAgents[id]?.handleEvent(event)
    }

    private class BannerAgent(private val bannerId: Int,
                              private val tabletBannerId: Int,
                              private val mpuBannerId: Int,
                              private val testMode: Boolean) : MediationBannerAgent(), SAInterface {

        /**
         * Random id given to each banner view this agent creates.
         */
        private val sdkAdId = SAUtils.randomNumberBetween(1000000, 1500000)
        private var pendingShow = false
        private var bannerView: SABannerAd? = null
        override val versionInfo: String
            get() = SAVersion.getSDKVersion(null)

        override fun onEvent(id: Int, event: SAEvent?) {
            // Ignores events for any placement other than this agent's three ids.
            if (!(bannerId == id || id == tabletBannerId || id == mpuBannerId)) {
                return
            }
            when (event) {
                SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> onAdLoaded()
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adFailedToShow -> showFailed("Internal", 4000L)
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adClicked -> onAdClicked()
                else -> log("Unknown event: $event")
            }
        }

        override fun requestAd() {
            if (!validateSize()) return
            if (isAdReady) {
                onAdLoaded()
                return
            }
            // Picks the placement from the loaded size slot: 1 gives the tablet id, 2 gives the
            // MPU id, and any other value gives the standard banner id.
            val placementId = when (loadedSizeIndex) {
                1 -> tabletBannerId
                2 -> mpuBannerId
                else -> bannerId
            }
            if (placementId < 1) {
                onAdWrongSize()
                return
            }
            val ad = SABannerAd(CASWeakActivity.get())
            ad.id = sdkAdId
            ad.setListener(this)
            if (testMode) ad.setTestMode(true)
            ad.setColorTransparent()
            ad.layoutParams = ViewGroup.LayoutParams(loadedSize.width, loadedSize.height)
            ad.load(placementId)
            bannerView = ad
            // Marks the new view so that the next showAd calls play on it exactly once.
            pendingShow = true
            super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            if (pendingShow) {
                pendingShow = false
                val view = getView()!!
                view.play(CASWeakActivity.get())
            }
        }

        override fun getView(): SABannerAd? = bannerView

        override val isAdReady: Boolean
            get() = super.isAdReady && getView()?.hasAdAvailable() ?: false

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // Only SABannerAd targets are closed; other targets are left to the base class.
            if (target is SABannerAd) {
                target.close()
            }
        }

        override fun disposeAd() {
            super.disposeAd()
            // The view is destroyed and then cleared, so later getView calls return null and
            // isAdReady reports false.
            destroyMainThread(getView())
            bannerView = null
        }
    }

    private class FullscreenAgent(private val placementId: Int,
                                  private val isVideo: Boolean,
                                  private val rewardOnEnd: Boolean) : MediationAgent(), Function0<Unit> {

        /**
         * Gates callbacks, so shown, click, end and close events arriving outside this agent's own
         * show are ignored.
         */
        private var isShowing = false
        override val versionInfo: String
            get() = SAVersion.getSDKVersion(null)

        fun handleEvent(event: SAEvent?) {
            when (event) {
                SAEvent.adAlreadyLoaded, SAEvent.adLoaded -> onAdLoaded()
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                // The flag is cleared first, so the show failure is reported at most once per
                // show.
                SAEvent.adFailedToShow -> if (isShowing) {
                    isShowing = false
                    Log.e("CAS", "Catched SuperAwesome", Error())
                    showFailed("Internal", -1L)
                }
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adShown -> if (isShowing) onAdShown()
                SAEvent.adClicked -> if (isShowing) onAdClicked()
                // Completion is reported only for agents built with rewardOnEnd, which means
                // rewarded placements.
                SAEvent.adEnded -> if (isShowing && rewardOnEnd) onAdCompleted()
                SAEvent.adClosed -> {
                    if (isShowing) {
                        isShowing = false
                        onAdClosed()
                    }
                }
                else -> Unit
            }
        }

        override val isAdReady: Boolean
            get() = checkAdReadyMainThread()

        /**
         * Availability is asked from the SDK for this placement id, not kept locally.
         */
        override fun isAdReadyMainThread(): Boolean = if (isVideo) SAVideoAd.hasAdAvailable(placementId) else SAInterstitialAd.hasAdAvailable(placementId)

        override fun requestAd() {
            if (isAdReady) {
                onAdLoaded()
                return
            }
            // Posts this agent to the main thread with no delay; invoke then calls loadAd.
            CASHandler.main(0L, this)
        }

        override fun invoke() {
            loadAd()
        }

        fun loadAd() {
            try {
                if (isVideo) {
                    SAVideoAd.load(placementId, CASWeakActivity.get())
                } else {
                    SAInterstitialAd.load(placementId, CASWeakActivity.get())
                }
            } catch (e: Throwable) {
                onAdFailedToLoad(e.toString())
            }
        }

        override fun showAd() {
            // Set before play, so the events raised during playback pass the isShowing gate.
            isShowing = true
            if (isVideo) {
                // Hides the close button for rewarded videos and shows it for interstitial videos.
                SAVideoAd.setCloseButton(!rewardOnEnd)
                SAVideoAd.play(placementId, CASWeakActivity.get())
            } else {
                SAInterstitialAd.play(placementId, CASWeakActivity.get())
            }
        }
    }
}
