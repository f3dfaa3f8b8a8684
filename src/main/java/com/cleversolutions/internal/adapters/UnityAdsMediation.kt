/*
 * Connects the Unity Ads SDK to the CAS mediation layer as interstitial, rewarded and banner
 * agents. initMain stores the wrapper, writes consent metadata and registers this object as the
 * SDK listener, but the SDK itself is initialized only on the first load through
 * ensureInitialized, which runs call and then initializeUnityAds on the main thread. Video loads
 * are recorded in the agents map by placement id, and the SDK callbacks, mostly posted through
 * CASHandler, look agents up there to report ready, no-fill or error. The currentAd field is set
 * by showAd and is what the start, click, finish and error callbacks act on, so showing must go
 * through showAd.
 */
package com.cleversolutions.internal.adapters

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.unity3d.ads.UnityAds
import com.unity3d.ads.mediation.IUnityAdsExtendedListener
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.SdkProperties
import java.util.HashMap
import java.util.concurrent.Callable

class UnityAdsMediation : MediationProvider, IUnityAdsExtendedListener,
    AdsSettings.OptionsListener, Callable<Unit> {

    /**
     * Serves one interstitial or rewarded placement; as a () -> Unit it can be handed to
     * CASHandler.main, and invoking it starts the SDK load.
     */
    private class UnityVideoAgent(
        private val placementId: String,
        private val provider: UnityAdsMediation
    ) : MediationAgent(), () -> Unit {

        fun getPlacementId(): String {
            return placementId
        }

        fun loadAd() {
            UnityAds.load(placementId)
        }

        override val versionInfo: String
            get() = SdkProperties.getVersionName()

        override fun invoke() {
            loadAd()
        }

        override val isAdReady: Boolean
            get() = checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean {
            return UnityAds.isReady(placementId)
        }

        /**
         * Loading goes through the provider so the one-load-per-placement rule and lazy
         * initialization apply before UnityAds.load.
         */
        override fun requestAd() {
            provider.loadAgent(this)
        }

        /**
         * currentAd is set before UnityAds.show because the start, click and finish callbacks only
         * act when their placement id matches it.
         */
        override fun showAd() {
            val activity = CASWeakActivity.get()
            if (activity.isFinishing)
                throw Exception("Target activity is finishing")
            provider.currentAd = this
            UnityAds.show(activity, placementId)
        }
    }

    /**
     * Banners own their BannerView and get load events straight from it as its listener, so they
     * never enter the provider's agents map.
     */
    private class UnityBannerAgent(
        private val placement: String,
        private val provider: UnityAdsMediation
    ) : MediationBannerAgent(), BannerView.IListener {

        private var view: BannerView? = null

        override fun getView(): BannerView? {
            return view
        }

        fun setView(value: BannerView?) {
            view = value
        }

        /**
         * Clearing the view after destroying it makes the next requestAd build a fresh BannerView.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view?.destroy()
            setView(null)
        }

        override val versionInfo: String
            get() = SdkProperties.getVersionName()

        override fun onBannerLoaded(view: BannerView?) {
            onAdLoaded()
        }

        override fun onBannerClick(view: BannerView?) {
            onAdClicked()
        }

        override fun onBannerLeftApplication(view: BannerView?) {}

        override fun onBannerFailedToLoad(view: BannerView?, info: BannerErrorInfo?) {
            // No fill is reported without a delay, and every other banner error uses a 120f delay.
            if (info?.errorCode == BannerErrorCode.NO_FILL) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad("${info?.errorCode?.name}: ${info?.errorMessage}", 120f)
            }
        }

        /**
         * An already ready banner reports success at once; otherwise the view is rebuilt only when
         * it is missing or the requested size differs from loadedSize.
         */
        override fun requestAd() {
            if (isAdReady) {
                onAdLoaded()
                return
            }
            // A false result means ensureInitialized has already failed this agent, so nothing
            // more is done.
            if (provider.ensureInitialized(this)) {
                // Example: a view loaded at 320x50 and a new request for 728x90 disposes the old
                // view and builds one at 728x90, while a repeat 320x50 request reuses the view.
                if (getView() == null || size != loadedSize) {
                    disposeAd()
                    loadedSize = size
                    setView(
                        BannerView(
                            CASWeakActivity.get(),
                            placement, UnityBannerSize(loadedSize.width, loadedSize.height)
                        )
                    )
                }
                val view = getView()!!
                view.listener = this
                view.load()
                super.requestAd()
            }
        }
    }

    /**
     * Video agents with a load in progress, at most one per placement id; only loadAgent adds
     * entries, and the no-fill, disabled, finish and error paths remove them.
     */
    private val agents = HashMap<String, MediationAgent>()
    private var currentAd: UnityVideoAgent? = null
    private var wrapper: MediationWrapper? = null

    override fun getVersionAndVerify(): String {
        return SdkProperties.getVersionName()
    }

    override val requiredVersion = "3.5.0"

    override fun isEarlyInit(): Boolean {
        return false
    }

    /**
     * Fails initialization when there is no game id or the device is unsupported; otherwise it
     * reports success without starting the SDK.
     */
    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "Game ID Not Found")
            return
        }
        if (!UnityAds.isSupported()) {
            wrapper.onInitialized(false, "Not supported for API")
            return
        }

        // Configure Unity to use adapted consent state
        val consent = wrapper.settings.consent
        val doNotSell = wrapper.settings.doNotSell
        val metaData = MetaData(CASWeakActivity.instance!!.context)
        if (consent != null) {
            metaData.set("gdpr.consent", consent)
        }
        if (doNotSell != null) {
            // Do-not-sell is inverted: doNotSell true writes privacy.consent false.
            metaData.set("privacy.consent", !doNotSell)
        }
        metaData.commit()

        wrapper.settings.optionChangedEvent.add(this)
        onDebugModeChanged(wrapper.settings.debugMode)
        UnityAds.addListener(this)

        wrapper.onInitialized(true)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Each placement id falls back to the second getString argument when the mediation info
        // has none.
        return UnityVideoAgent(info.getString("inter_PlacementID", "video", null), this)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityVideoAgent(info.getString("reward_PlacementID", "rewardedVideo", null), this)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return UnityBannerAgent(info.getString("banner_PlacementID", "banner", null), this)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // A game id already set on the wrapper is kept; only an empty one is filled from the
        // GameID entry.
        if (wrapper.appID.isEmpty())
            wrapper.appID = info.getString("GameID", "1384702", "")
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        UnityAds.setDebugMode(enabled)
    }

    override fun onCCPAStateChanged(state: Boolean?) {
        // A null state leaves the stored metadata unchanged, and a non-null one is inverted as in
        // initMain.
        val state = state ?: return
        val metaData = MetaData(CASWeakActivity.instance!!.context)
        metaData.set("privacy.consent", !state)
        metaData.commit()
    }

    override fun onGDPRStateChanged(state: Boolean?) {
        val consent = state ?: return
        val metaData = MetaData(CASWeakActivity.instance!!.context)
        metaData.set("gdpr.consent", consent)
        metaData.commit()
    }

    override fun onMuteAdSoundsChanged(enabled: Boolean) {}

    override fun onTaggedForChildrenChanged(state: Boolean?) {}

    /**
     * Lets ensureInitialized pass this object to CASHandler.awaitMain so initialization runs on
     * the main thread.
     */
    override fun call() {
        initializeUnityAds()
    }

    @MainThread
    fun initializeUnityAds() {
        // Repeat calls return early, and without a wrapper there is no game id, so nothing starts.
        if (UnityAds.isInitialized())
            return
        val activity = CASWeakActivity.get()
        val wrapper = wrapper ?: return

        wrapper.log("Initialize Unity Ads")
        // The third argument passes the wrapper's demo-ad mode as the SDK test mode.
        UnityAds.initialize(
            activity,
            wrapper.appID,
            wrapper.isDemoAdMode,
            true
        )
    }

    /**
     * The agent stays in the map after it becomes ready and leaves it only when the ad finishes or
     * a load fails.
     */
    override fun onUnityAdsReady(placementId: String?) {
        CASHandler.post {
            val agent = agents[placementId]
            if (agent is UnityVideoAgent)
                agent.onAdLoaded()
        }
    }

    override fun onUnityAdsStart(placementId: String?) {
        val currentAd = currentAd
        if (currentAd?.getPlacementId() == placementId)
            currentAd?.onAdShown()
    }

    override fun onUnityAdsFinish(placementId: String?, state: UnityAds.FinishState?) {
        // Only the ad started through showAd is tracked; a finish with no current ad is ignored,
        // and clearing it first keeps repeated finish callbacks from closing the same ad twice.
        // An ERROR finish keeps it current for the error callback that may follow.
        val ad = currentAd ?: return
        if (state != UnityAds.FinishState.ERROR)
            currentAd = null
        // Removing the entry lets the next loadAgent call for this placement start a new load.
        CASHandler.post {
            agents.remove(ad.getPlacementId())
            if (state != UnityAds.FinishState.ERROR) {
                if (state == UnityAds.FinishState.COMPLETED)
                    ad.onAdCompleted()
                ad.onAdClosed()
            }
        }
    }

    override fun onUnityAdsClick(placementId: String?) {
        if (currentAd?.getPlacementId() == placementId)
            currentAd?.onAdClicked()
    }

    override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
        // Initialization errors fail every pending load with a -1f delay, invalid arguments or a
        // detected ad blocker fail them with 300f, and any other error counts as a show failure of
        // currentAd.
        when (error) {
            UnityAds.UnityAdsError.NOT_INITIALIZED,
            UnityAds.UnityAdsError.INITIALIZE_FAILED,
            UnityAds.UnityAdsError.INIT_SANITY_CHECK_FAIL -> {
                failAllAgents("${error.name} $message", -1f)
            }
            UnityAds.UnityAdsError.INVALID_ARGUMENT,
            UnityAds.UnityAdsError.AD_BLOCKER_DETECTED -> {
                failAllAgents("${error.name} $message", 300f)
            }
            else -> {
                currentAd?.showFailed("${error?.name} $message", 0L)
            }
        }
    }

    /**
     * An exception from one agent ends the loop early, but the map is still cleared, so the
     * remaining agents get no failure callback.
     */
    private fun failAllAgents(message: String, delay: Float) {
        CASHandler.post {
            try {
                for (agent in agents)
                    agent.value.onAdFailedToLoad(message, delay)
            } catch (throwable: Throwable) {
                wrapper?.warning("onUnityAdsError throw: ${throwable.localizedMessage}")
            }
            agents.clear()
        }
    }

    override fun onUnityAdsPlacementStateChanged(
        placementId: String,
        oldState: UnityAds.PlacementState,
        newState: UnityAds.PlacementState
    ) {
        CASHandler.post {
            val agent = agents[placementId]
            if (agent != null) {
                // Only NO_FILL and DISABLED are handled here; other placement states reach the
                // agent through onUnityAdsReady or not at all.
                if (newState == UnityAds.PlacementState.NO_FILL) {
                    agents.remove(placementId)
                    agent.onAdFailedToLoad("No Fill")
                } else if (newState == UnityAds.PlacementState.DISABLED) {
                    agents.remove(placementId)
                    agent.onAdFailedToLoad("Disabled placement", 300f)
                }
            }
        }
    }

    @WorkerThread
    private fun loadAgent(agent: UnityVideoAgent) {
        val placementId = agent.getPlacementId()
        // The SDK allows one load per placement, so a second request fails at once and the entry
        // is removed; the request after that starts a new load.
        if (agents.containsKey(placementId)) {
            // Unity not allow load more then one ad per Placement ID
            agent.onAdFailedToLoad("An ad is already loading")
            agents.remove(placementId)
        } else if (ensureInitialized(agent)) {
            // The agent is recorded before the load starts, so the ready and state callbacks can
            // find it.
            agents[placementId] = agent
            // Posts the agent to the main thread, where its invoke calls UnityAds.load.
            CASHandler.main(0L, agent)
        }
    }

    @WorkerThread
    private fun ensureInitialized(agent: MediationAgent): Boolean {
        // Returns true without waiting for initialization to finish; failures arrive later through
        // onUnityAdsError, which fails every pending load.
        if (UnityAds.isInitialized())
            return true
        val wrapper = wrapper
        if (wrapper == null) {
            agent.onAdFailedToLoad("CAS wrapper not found")
            return false
        } else {
            // Waits up to 30 in CASHandler's time unit while call runs initializeUnityAds on the
            // main thread.
            CASHandler.awaitMain(30L, this)
            return true
        }
    }
}
