// Stand-in for the IronSource SDK (com.ironsource.mediationsdk): only the members that the
// IronSource adapter calls. After init with an app key, a demand-only load for a non-empty
// instance id is ready and one for an empty id fails with code 509 (no fill); a banner of an
// initialized banner unit loads. A show opens, rewards (rewarded video) and closes. Callbacks
// come on the main thread. It keeps the consent and metadata handed to it. No network calls.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener

object IronSource {
    enum class AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private val main = Handler(Looper.getMainLooper())
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
    private var rewardedListener: ISDemandOnlyRewardedVideoListener? = null
    private val readyInterstitials = HashSet<String>()
    private val readyRewarded = HashSet<String>()

    var appKey = ""
        private set
    val initializedUnits = HashSet<AD_UNIT>()
    var consent: Boolean? = null
        private set
    val metaData = HashMap<String, String>()
    var adaptersDebug = false
        private set
    var logListener: LogListener? = null
        private set
    var isPaused = false
        private set

    @JvmStatic
    fun initISDemandOnly(activity: Activity, appKey: String, vararg units: AD_UNIT) = init(activity, appKey, *units)

    @JvmStatic
    fun init(activity: Activity, appKey: String, vararg units: AD_UNIT) {
        if (appKey.isEmpty()) return
        this.appKey = appKey
        initializedUnits.addAll(units)
    }

    @JvmStatic
    fun setISDemandOnlyInterstitialListener(listener: ISDemandOnlyInterstitialListener) {
        interstitialListener = listener
    }

    @JvmStatic
    fun setISDemandOnlyRewardedVideoListener(listener: ISDemandOnlyRewardedVideoListener) {
        rewardedListener = listener
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        isPaused = true
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        isPaused = false
    }

    @JvmStatic
    fun setAdaptersDebug(enabled: Boolean) {
        adaptersDebug = enabled
    }

    /**
     * The listener is only kept here. Nothing logs to it, unlike the IronSource SDK, which sends
     * its log messages through it.
     */
    @JvmStatic
    fun setLogListener(listener: LogListener) {
        logListener = listener
    }

    @JvmStatic
    fun setConsent(consent: Boolean) {
        this.consent = consent
    }

    @JvmStatic
    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }

    private fun loadError(unit: AD_UNIT, id: String): IronSourceError? = when {
        unit !in initializedUnits -> IronSourceError(508, "Init not called")
        id.isEmpty() -> IronSourceError(509, "No ads to show")
        else -> null
    }

    @JvmStatic
    fun loadISDemandOnlyInterstitial(id: String) {
        val error = loadError(AD_UNIT.INTERSTITIAL, id)
        main.post {
            val listener = interstitialListener ?: return@post
            if (error != null) return@post listener.onInterstitialAdLoadFailed(id, error)
            readyInterstitials.add(id)
            listener.onInterstitialAdReady(id)
        }
    }

    @JvmStatic
    fun isISDemandOnlyInterstitialReady(id: String) = id in readyInterstitials

    @JvmStatic
    fun showISDemandOnlyInterstitial(id: String) {
        main.post {
            val listener = interstitialListener ?: return@post
            if (!readyInterstitials.remove(id))
                return@post listener.onInterstitialAdShowFailed(id, IronSourceError(509, "No ads to show"))
            listener.onInterstitialAdOpened(id)
            listener.onInterstitialAdClosed(id)
        }
    }

    @JvmStatic
    fun loadISDemandOnlyRewardedVideo(id: String) {
        val error = loadError(AD_UNIT.REWARDED_VIDEO, id)
        main.post {
            val listener = rewardedListener ?: return@post
            if (error != null) return@post listener.onRewardedVideoAdLoadFailed(id, error)
            readyRewarded.add(id)
            listener.onRewardedVideoAdLoadSuccess(id)
        }
    }

    @JvmStatic
    fun isISDemandOnlyRewardedVideoAvailable(id: String) = id in readyRewarded

    @JvmStatic
    fun showISDemandOnlyRewardedVideo(id: String) {
        main.post {
            val listener = rewardedListener ?: return@post
            if (!readyRewarded.remove(id))
                return@post listener.onRewardedVideoAdShowFailed(id, IronSourceError(509, "No ads to show"))
            listener.onRewardedVideoAdOpened(id)
            listener.onRewardedVideoAdRewarded(id)
            listener.onRewardedVideoAdClosed(id)
        }
    }

    @JvmStatic
    fun createBanner(activity: Activity, size: ISBannerSize) = IronSourceBannerLayout(activity, size)

    /**
     * The placementName is ignored, and no ad view is added to the layout. The IronSource SDK
     * loads the named placement and renders its banner into the layout.
     */
    @JvmStatic
    fun loadBanner(banner: IronSourceBannerLayout, placementName: String) {
        val error = loadError(AD_UNIT.BANNER, appKey)
        main.post {
            if (banner.isDestroyed) return@post
            if (error != null) banner.bannerListener?.onBannerAdLoadFailed(error)
            else banner.bannerListener?.onBannerAdLoaded()
        }
    }

    @JvmStatic
    fun destroyBanner(banner: IronSourceBannerLayout?) {
        banner?.isDestroyed = true
    }
}

class ISBannerSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = ISBannerSize(320, 50)
        @JvmField val LARGE = ISBannerSize(320, 90)
        @JvmField val RECTANGLE = ISBannerSize(300, 250)
    }
}

class IronSourceBannerLayout(context: Context, val size: ISBannerSize) : FrameLayout(context) {
    var bannerListener: BannerListener? = null
    var isDestroyed = false
        internal set
}
