/*
 * Connects the IronSource SDK to the mediation framework in demand-only mode for interstitial and
 * rewarded ads, and in regular mode for a banner. initMain must run first: it stores the wrapper,
 * applies the current settings, registers this object as the SDK's listener and starts the SDK.
 * The init methods then create agents keyed by their demand-only ID. The SDK calls back with an
 * instance ID, and the matching agent is looked up in the two maps. Load errors from every ad type
 * pass through one shared mapping to failure reasons.
 */
package com.cleversolutions.internal.adapters

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLogger
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

class IronSourceProvider : MediationProvider, Application.ActivityLifecycleCallbacks,
	AdsSettings.OptionsListener, ISDemandOnlyInterstitialListener,
	ISDemandOnlyRewardedVideoListener, LogListener {

	override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()

	override fun isEarlyInit(): Boolean = false

	override val requiredVersion: String
		get() = "7.0.3.1"

	/**
	 * Set by initMain and read later with a non-null assertion in initBanner, so initBanner must
	 * not run before initMain.
	 */
	private var wrapper: MediationWrapper? = null
	private var bannerAgent: IronSourceBannerAgent? = null
	/**
	 * Keys are demand-only IDs that the SDK echoes back as instanceId, which is how callbacks
	 * reach the right agent.
	 */
	private val interstitialAgents = LinkedHashMap<String, IronSourceInterstitialAgent>()
	private val rewardedAgents = LinkedHashMap<String, IronSourceRewardedAgent>()

	override fun initMain(wrapper: MediationWrapper) {
		this.wrapper = wrapper

		// Returning here skips listener registration and SDK start, so agents created afterwards
		// never receive callbacks.
		if (wrapper.appID.isEmpty()) {
			wrapper.onInitialized(false, "Empty App ID")
			return
		}

		val activity = CASWeakActivity.get()
		// Lets the SDK's pause and resume hooks follow the app's activities, filtered below.
		activity.application.registerActivityLifecycleCallbacks(this)

		IronSource.setISDemandOnlyInterstitialListener(this)
		IronSource.setISDemandOnlyRewardedVideoListener(this)
		// Current settings are pushed before the SDK is started, and the listener is added only
		// afterwards for later changes.
		onDebugModeChanged(wrapper.settings.debugMode)
		onCCPAStateChanged(wrapper.settings.doNotSell)
		onGDPRStateChanged(wrapper.settings.consent)

		IronSource.initISDemandOnly(activity, wrapper.appID, IronSource.AD_UNIT.INTERSTITIAL,
			IronSource.AD_UNIT.REWARDED_VIDEO)

		wrapper.settings.optionChangedEvent.add(this)
		wrapper.onInitializeDelayed()
	}

	//region initialize Agents
	override fun initBanner(info: MediationInfo): MediationBannerAgent {
		// Only one banner agent can exist per provider, and a second call throws.
		if (bannerAgent != null) throw Exception("Already exist")

		val placement = info.getString("banner_Placement", "", "")
		// The banner unit needs its own init because initMain starts only the interstitial and
		// rewarded units, in demand-only mode.
		IronSource.init(CASWeakActivity.get(), wrapper!!.appID, IronSource.AD_UNIT.BANNER)

		return IronSourceBannerAgent(placement).also {
			bannerAgent = it
		}
	}

	override fun initInterstitial(info: MediationInfo): MediationAgent {
		val demandOnlyId = info.getString("inter_Id", "0", null)
		// A duplicate ID would overwrite the map entry and break callback routing, so it throws
		// instead.
		if (interstitialAgents.containsKey(demandOnlyId)) {
			throw Exception("ID $demandOnlyId already exist")
		}
		return IronSourceInterstitialAgent(demandOnlyId).also {
			interstitialAgents[demandOnlyId] = it
		}
	}

	override fun initRewarded(info: MediationInfo): MediationAgent {
		val demandOnlyId = info.getString("reward_Id", "0", null)
		if (rewardedAgents.containsKey(demandOnlyId)) {
			throw Exception("ID $demandOnlyId already exist")
		}
		return IronSourceRewardedAgent(demandOnlyId).also {
			rewardedAgents[demandOnlyId] = it
		}
	}
	//endregion

	//region LifecycleCallbacks
	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

	override fun onActivityStarted(activity: Activity) {}

	override fun onActivityStopped(activity: Activity) {}

	override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

	override fun onActivityDestroyed(activity: Activity) {}

	override fun onActivityPaused(activity: Activity) {
		try {
			// Activities whose class name starts with the SDK's package prefix are skipped, so the
			// SDK's own activities do not drive its pause call. Any throwable is caught and logged
			// so the lifecycle callback cannot crash the app.
			if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
				IronSource.onPause(activity)
			}
		} catch (e: Throwable) {
			Log.e("CAS", "Catched IronSource", e)
		}
	}

	override fun onActivityResumed(activity: Activity) {
		try {
			if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
				IronSource.onResume(activity)
			}
		} catch (e: Throwable) {
			Log.e("CAS", "Catched IronSource", e)
		}
	}
	//endregion

	//region Settings Options
	override fun onDebugModeChanged(showLogs: Boolean) {
		// The log listener is set only when logs are turned on.
		IronSource.setAdaptersDebug(showLogs)
		if (showLogs) {
			IronSource.setLogListener(this)
		}
	}

	override fun onMuteAdSoundsChanged(mute: Boolean) {}

	override fun onGDPRStateChanged(state: Boolean?) {
		// Null means no decision yet, and the SDK is left untouched.
		if (state != null) IronSource.setConsent(state)
	}

	override fun onCCPAStateChanged(state: Boolean?) {
		// The SDK takes this flag as metadata text, so true becomes "true" and false becomes
		// "false".
		if (state != null) IronSource.setMetaData("do_not_sell", if (state) "true" else "false")
	}

	override fun onTaggedForChildrenChanged(state: Boolean?) {}
	//endregion

	//region Log Events
	override fun onLog(tag: IronSourceLogger.IronSourceTag?, message: String?, level: Int) {
		// Null messages are dropped. Before initMain the wrapper is null and the message is also
		// discarded.
		message?.let {
			wrapper?.log(it)
		}
	}
	//endregion

	//region MediationInfo delegate
	override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
		info.setLoadingModeDefault(3)

		// An app ID that is already set takes priority over the one in info.
		if (wrapper.appID.isEmpty()) {
			// Falls back to "IRONSOURCE_APP_KEY" in info. An empty result later makes initMain
			// fail with "Empty App ID".
			wrapper.appID = info.getString("appId", "IRONSOURCE_APP_KEY", "")
		}
	}
	//endregion

	//region ISDemandOnlyInterstitialListener
	override fun onInterstitialAdClicked(instanceId: String?) {
		// A null or unknown instanceId finds no agent, and the event is ignored.
		interstitialAgents[instanceId]?.onAdClicked()
	}

	override fun onInterstitialAdClosed(instanceId: String?) {
		interstitialAgents[instanceId]?.onAdClosed()
	}

	override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
		interstitialAgents[instanceId]?.handleLoadError(error)
	}

	override fun onInterstitialAdOpened(instanceId: String?) {
		interstitialAgents[instanceId]?.onAdShown()
	}

	override fun onInterstitialAdReady(instanceId: String?) {
		interstitialAgents[instanceId]?.onAdLoaded()
	}

	override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
		// A show failure is logged as a warning and then reported as a close.
		interstitialAgents[instanceId]?.run {
			warning("Show Failed ${error?.errorMessage}")
			onAdClosed()
		}
	}
	//endregion

	//region ISDemandOnlyRewardedVideoListener
	override fun onRewardedVideoAdClicked(instanceId: String?) {
		rewardedAgents[instanceId]?.onAdClicked()
	}

	override fun onRewardedVideoAdClosed(instanceId: String?) {
		rewardedAgents[instanceId]?.onAdClosed()
	}

	override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
		rewardedAgents[instanceId]?.handleLoadError(error)
	}

	override fun onRewardedVideoAdOpened(instanceId: String?) {
		rewardedAgents[instanceId]?.onAdShown()
	}

	override fun onRewardedVideoAdRewarded(instanceId: String?) {
		rewardedAgents[instanceId]?.onAdCompleted()
	}

	override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
		// Same handling as the interstitial show failure: warn, then report closed.
		rewardedAgents[instanceId]?.run {
			warning("Show Failed ${error?.errorMessage}")
			onAdClosed()
		}
	}

	override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
		rewardedAgents[instanceId]?.onAdLoaded()
	}
	//endregion

	// Maps IronSource load error codes to failure reasons and retry delays
	private fun MediationAgent.handleLoadError(error: IronSourceError?) {
		// For example, code 600 reports the SDK's own message with 10f, code 527 reports it with
		// 120f, and code 520 reports "No Internet". A null error reaches the else branch and
		// reports a null message.
		when (error?.errorCode) {
			510, 606, 610, 1004, 509 -> onAdFailedToLoad("No Fill")
			600 -> onAdFailedToLoad(error.errorMessage, 10f)
			527, 506 -> onAdFailedToLoad(error.errorMessage, 120f)
			520 -> onAdFailedToLoad("No Internet")
			else -> onAdFailedToLoad(error?.errorMessage)
		}
	}

	//region Classes Ad Agents
	private class IronSourceInterstitialAgent(private val demandOnlyId: String) : MediationAgent() {
		override val versionInfo: String
			get() = IronSourceUtils.getSDKVersion()

		/**
		 * Ready only when the network is connected and the SDK reports an ad for this ID during
		 * the main-thread check.
		 */
		override val isAdReady: Boolean
			get() = CASHandler.isNetworkConnected() && checkAdReadyMainThread()

		override fun isAdReadyMainThread() = IronSource.isISDemandOnlyInterstitialReady(demandOnlyId)

		override fun requestAd() {
			IronSource.loadISDemandOnlyInterstitial(demandOnlyId)
		}

		override fun showAd() {
			IronSource.showISDemandOnlyInterstitial(demandOnlyId)
		}
	}

	private class IronSourceRewardedAgent(private val demandOnlyId: String) : MediationAgent() {
		override val versionInfo: String
			get() = IronSourceUtils.getSDKVersion()

		override val isAdReady: Boolean
			get() = CASHandler.isNetworkConnected() && checkAdReadyMainThread()

		override fun isAdReadyMainThread() = IronSource.isISDemandOnlyRewardedVideoAvailable(demandOnlyId)

		override fun requestAd() {
			IronSource.loadISDemandOnlyRewardedVideo(demandOnlyId)
		}

		override fun showAd() {
			IronSource.showISDemandOnlyRewardedVideo(demandOnlyId)
		}
	}

	/**
	 * Declared inner because it calls handleLoadError, a member extension that needs the enclosing
	 * provider instance.
	 */
	private inner class IronSourceBannerAgent(
		private val placementId: String
	) : MediationBannerAgent(false, 3), BannerListener {

		override val versionInfo: String
			get() = IronSourceUtils.getSDKVersion()

		override fun getView() = bannerView

		private var bannerView: IronSourceBannerLayout? = null

		override fun requestAd() {
			// A banner that is already ready is reported as loaded without a new request.
			if (isAdReady) {
				onAdLoaded()
				return
			}

			// Only three sizes are mapped. Any other size reports a wrong size and returns before
			// the current banner is touched.
			val bannerSize = when (size) {
				AdSize.BANNER -> ISBannerSize.BANNER
				AdSize.LEADERBOARD -> ISBannerSize.LARGE
				AdSize.MEDIUM_RECTANGLE -> ISBannerSize.RECTANGLE
				else -> {
					onAdWrongSize()
					return
				}
			}
			// The previous banner is destroyed before a new one is created. A failure there is
			// only logged, so loading still goes ahead.
			if (bannerView != null) {
				try {
					IronSource.destroyBanner(bannerView)
				} catch (e: Throwable) {
					Log.e("CAS", "Catched IronSource banner destroy previous", e)
				}
			}
			loadedSize = size

			val banner = IronSource.createBanner(CASWeakActivity.get(), bannerSize)
			// The listener is attached before loadBanner so no load callback is missed, and the
			// old view is detached before bannerView is replaced.
			banner.bannerListener = this
			detachView()
			bannerView = banner
			IronSource.loadBanner(banner, placementId)
			super.requestAd()
		}

		override fun onBannerAdLoaded() {
			onAdLoaded()
		}

		override fun onBannerAdLoadFailed(error: IronSourceError?) {
			// Banner failures use the same code mapping as the full-screen agents.
			this.handleLoadError(error)
		}

		override fun onBannerAdClicked() {
			onAdClicked()
		}

		override fun onBannerAdScreenPresented() {
			// Screen events are only logged and change no agent state.
			log("ScreenPresented")
		}

		override fun onBannerAdScreenDismissed() {
			log("ScreenDismissed")
		}

		override fun onBannerAdLeftApplication() {
			log("AdLeftApplication")
		}

		override fun disposeAd() {
			// The view is destroyed on the main thread and in the SDK, then cleared so a later
			// requestAd does not destroy it a second time.
			super.disposeAd()
			if (bannerView != null) {
				destroyMainThread(bannerView)
				IronSource.destroyBanner(bannerView)
				bannerView = null
			}
		}
	}
	//endregion
}
