/*
 * Connects the AdColony SDK to the mediation framework. prepareSettings runs first: it collects
 * the non-empty banner, interstitial and rewarded zone IDs and fills in a missing app ID. initMain
 * then configures the SDK with those zones and the current GDPR and CCPA flags. Banner and
 * interstitial agents request ads for one zone each, and their listeners ignore callbacks for
 * other zones before passing on load, show, click and close events. Rewarded agents are kept in a
 * map keyed by zone, so the single SDK-wide reward callback can find the right agent.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Point
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import java.util.HashSet
import java.util.LinkedHashMap

class AdColonyProvider : MediationProvider, AdsSettings.OptionsListener,
    AdColonyRewardListener {

    /**
     * Fallback values that info.getString and info.parse use when the mediation settings give
     * none; initMain also turns on test mode when the app ID equals this default.
     */
    private val params = AdColonyParams("ADCOLONY_APP_ID",
                                                         "ADCOLONY_BANNER_ZONE_ID",
                                                         "ADCOLONY_INTER_ZONE_ID",
                                                         "ADCOLONY_REWARD_ZONE_ID")

    /**
     * Filled by prepareSettings, which must run before initMain; if the set is still empty,
     * initialization stops with "Have no zones".
     */
    private val zoneIds = HashSet<String>()
    /**
     * Holds only rewarded agents, keyed by zone ID, so that onReward can route each reward event
     * to the right agent.
     */
    private val agents = LinkedHashMap<String, AdColonyInterstitialAgent>()

    override fun getVersionAndVerify(): String {
        return "4.3.0"
    }

    override fun initMain(wrapper: MediationWrapper) {
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not found")
            return
        }
        if (zoneIds.isEmpty()) {
            wrapper.onInitialized(false, "Have no zones")
            return
        }
        val activity = CASWeakActivity.get()
        // Registers for later consent changes, which onGDPRStateChanged and onCCPAStateChanged
        // handle.
        wrapper.settings.optionChangedEvent.add(this)

        // Perform initialization steps
        val options = AdColonyAppOptions()
        options.setTestModeEnabled(wrapper.isDemoAdMode
                || wrapper.appID == params.appId)
        // A null consent marks GDPR as not required; true maps to "1" and false or null to "0".
        // For example, consent = false gives required = true with the string "0".
        val consent = wrapper.settings.consent
        options.setPrivacyFrameworkRequired("GDPR", consent != null)
        options.setPrivacyConsentString("GDPR", if (consent == true) "1" else "0")
        // CCPA uses the opposite mapping: doNotSell = false gives "1", and true or null gives "0";
        // null also marks the framework as not required.
        val doNotSell = wrapper.settings.doNotSell
        options.setPrivacyFrameworkRequired("CCPA", doNotSell != null)
        options.setPrivacyConsentString("CCPA", if (doNotSell == false) "1" else "0")
        options.setKeepScreenOn(true)
        val configured = AdColony.configure(activity.application, options,
                wrapper.appID, *zoneIds.toTypedArray())
        // The reward listener applies to the whole SDK, so this provider receives rewards for
        // every zone and routes them through agents.
        AdColony.setRewardListener(this)
        if (configured) {
            // A successful configuration reports a delayed initialization instead of calling
            // onInitialized(true).
            wrapper.onInitializeDelayed()
        } else {
            wrapper.onInitialized(false, "Internal Error on Configuration")
        }
    }

    /**
     * Reads the SDK's current options and writes them back with the new GDPR values, using the
     * same mapping as initMain; nothing happens while the SDK has no options.
     */
    override fun onGDPRStateChanged(gdpr: Boolean?) {
        val options = AdColony.getAppOptions()
        if (options != null) {
            options.setPrivacyFrameworkRequired("GDPR", gdpr != null)
            options.setPrivacyConsentString("GDPR", if (gdpr == true) "1" else "0")
            AdColony.setAppOptions(options)
        }
    }

    /**
     * Same as the GDPR update, but with the reversed CCPA mapping from initMain.
     */
    override fun onCCPAStateChanged(ccpa: Boolean?) {
        val options = AdColony.getAppOptions()
        if (options != null) {
            options.setPrivacyFrameworkRequired("CCPA", ccpa != null)
            options.setPrivacyConsentString("CCPA", if (ccpa == false) "1" else "0")
            AdColony.setAppOptions(options)
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent =
        AdColonyBannerAgent(info.getString("banner_Id", params.banner_Id, null))

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        AdColonyInterstitialAgent(info.getString("inter_Id", params.inter_Id, null), false)

    /**
     * A second rewarded agent for the same zone throws, because the map can route a zone's rewards
     * to only one agent.
     */
    override fun initRewarded(info: MediationInfo): MediationAgent {
        val id = info.getString("reward_Id", params.reward_Id, null)
        if (agents.containsKey(id)) {
            throw Exception("Placement already exist")
        }
        val agent = AdColonyInterstitialAgent(id, true)
        agents[id] = agent
        return agent
    }

    /**
     * A reward for a zone with no rewarded agent is ignored; a successful reward completes the ad,
     * and an unsuccessful one is only logged.
     */
    override fun onReward(event: AdColonyReward?) {
        if (event == null) return
        if (event.success()) {
            agents[event.zoneID]?.onAdCompleted()
        } else {
            agents[event.zoneID]?.log("Reward not received")
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onTaggedForChildrenChanged(tagged: Boolean?) {}

    override fun onDebugModeChanged(debugMode: Boolean) {}

    override fun isEarlyInit() = false

    override val requiredVersion = ""

    /**
     * Zone IDs come from the parsed settings, with this provider's params as defaults, and empty
     * IDs are skipped; the wrapper's app ID is filled only when it is empty.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        val params = info.parse(AdColonyParams::class.java, this.params)
        if (params.banner_Id.isNotEmpty()) zoneIds.add(params.banner_Id)
        if (params.inter_Id.isNotEmpty()) zoneIds.add(params.inter_Id)
        if (params.reward_Id.isNotEmpty()) zoneIds.add(params.reward_Id)
        if (wrapper.appID.isEmpty()) wrapper.appID = params.appId
    }

    /**
     * Serves one banner agent; every callback except onClicked is dropped when its zone differs
     * from the agent's. Leaving the application is what counts as a click, while onClicked only
     * logs.
     */
    private class BannerListener(private val agent: AdColonyBannerAgent) :
        AdColonyAdViewListener() {

        override fun onRequestFilled(view: AdColonyAdView?) {
            if (agent.zoneId == view?.zoneId) {
                // Releases any view already attached before storing the new one.
                agent.detachView()
                agent.adView = view
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zoneId == zone?.zoneID) {
                agent.adView = null
                agent.onAdFailedToLoad("No Fill")
            }
        }

        override fun onClicked(view: AdColonyAdView?) {
            agent.log("On Ad Clicked event")
        }

        override fun onLeftApplication(view: AdColonyAdView?) {
            if (agent.zoneId == view?.zoneId) {
                agent.onAdClicked()
            }
        }

        override fun onOpened(view: AdColonyAdView?) {
            if (agent.zoneId == view?.zoneId) {
                agent.onAdShown()
            }
        }

        override fun onClosed(view: AdColonyAdView?) {
            if (agent.zoneId == view?.zoneId) {
                agent.onAdClosed()
            }
        }
    }

    /**
     * Holds at most one loaded AdColonyAdView for its zone; getView exposes it, and disposeAd
     * destroys it through destroyMainThread.
     */
    private class AdColonyBannerAgent(val zoneId: String) : MediationBannerAgent() {

        private val listener = BannerListener(this)

        var adView: AdColonyAdView? = null

        override val versionInfo = "4.3.0"

        override fun getView() = adView

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(getView())
            adView = null
        }

        override fun onDestroyMainThread(target: Any) {
            (target as? AdColonyAdView)?.destroy()
            super.onDestroyMainThread(target)
        }

        /**
         * Each refresh discards the current view, so the next requestAd loads a new one.
         */
        override fun onRefreshed(): Float {
            disposeAd()
            return super.onRefreshed()
        }

        override fun requestAd() {
            // The size match is recomputed only when the requested size has changed or no size has
            // been matched yet; a negative result from findClosestSize ends the request. The order
            // of the points must match the when below, so index 1 is 728x90 and LEADERBOARD.
            if (!(loadedSize == size && loadedSizeIndex >= 0)) {
                if (findClosestSize(
                        Point(320, 50),
                        Point(728, 90),
                        Point(300, 250),
                        Point(160, 600)
                    ) < 0
                ) {
                    return
                }
            }
            // An ad that is already ready is reported as loaded again instead of being requested
            // anew.
            if (isAdReady) {
                onAdLoaded()
                return
            }
            val adSize = when (loadedSizeIndex) {
                0 -> AdColonyAdSize.BANNER
                1 -> AdColonyAdSize.LEADERBOARD
                2 -> AdColonyAdSize.MEDIUM_RECTANGLE
                3 -> AdColonyAdSize.SKYSCRAPER
                else -> {
                    onAdWrongSize()
                    return
                }
            }

            // False means the SDK refused the request; otherwise the result arrives later through
            // BannerListener.
            if (!AdColony.requestAdView(zoneId, listener, adSize)) {
                onAdFailedToLoad("Failed request")
            }
            super.requestAd()
        }
    }

    /**
     * Serves both interstitial and rewarded agents and, like the banner listener, ignores
     * callbacks for other zones, except onClicked, which only logs.
     */
    private class InterstitialListener(private val agent: AdColonyInterstitialAgent) :
        AdColonyInterstitialListener() {

        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                if (agent.rewarded) {
                    // For a rewarded agent, a zone the SDK knows as non-rewarded is rejected, with
                    // 600.0f passed along with the error; a zone the SDK returns as null is
                    // accepted.
                    val zone = AdColony.getZone(agent.zone)
                    if (zone != null && !zone.isRewarded) {
                        agent.onAdFailedToLoad("Zone used for rewarded video is not a rewarded video zone", 600.0f)
                        return
                    }
                }
                agent.interstitial = ad
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.interstitial = null
                agent.onAdFailedToLoad("No Fill")
            }
        }

        /**
         * An expiring ad is cleared and reported as a failure with 1.0f, so isAdCached turns
         * false.
         */
        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.interstitial = null
                agent.onAdFailedToLoad("Content expiring", 1.0f)
            }
        }

        override fun onOpened(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.onAdShown()
            }
        }

        override fun onClicked(ad: AdColonyInterstitial?) {
            agent.log("On Ad Clicked event")
        }

        override fun onLeftApplication(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.onAdClicked()
            }
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.onAdClosed()
            }
        }
    }

    /**
     * The rewarded flag decides whether the listener checks the zone type; the provider registers
     * only rewarded agents for reward routing.
     */
    private class AdColonyInterstitialAgent(val zone: String, val rewarded: Boolean) :
        MediationAgent() {

        private val listener = InterstitialListener(this)

        var interstitial: AdColonyInterstitial? = null

        override val versionInfo = "4.3.0"

        /**
         * Counts as cached only when the SDK supplied an ad object and the base class agrees.
         */
        override fun isAdCached() = interstitial != null && super.isAdCached()

        /**
         * Never ready while the device is offline, whatever the base class reports.
         */
        override val isAdReady: Boolean
            get() = super.isAdReady && CASHandler.isNetworkConnected()

        /**
         * The result arrives through InterstitialListener; only a refused request fails here.
         */
        override fun requestAd() {
            if (!AdColony.requestInterstitial(zone, listener)) {
                onAdFailedToLoad("Failed request")
            }
        }

        override fun showAd() {
            if (!interstitial!!.show()) {
                throw Exception("Show failed. Look at AdColony console for details.")
            }
        }

        /**
         * Destroys the SDK ad before the base cleanup; a rewarded agent stays in the provider's
         * map afterwards.
         */
        override fun disposeAd() {
            interstitial?.destroy()
            interstitial = null
            super.disposeAd()
        }
    }
}
