// Stand-in for the AppLovin SDK's ad views (com.applovin.adview): a banner view that renders a
// received ad, and fullscreen ads that show as displayed, (rewarded: video played to its end)
// and hidden, on the main thread. No network calls.
package com.applovin.adview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk

/**
 * Every callback is posted through this main-thread handler, so nothing arrives before the calling
 * method returns.
 */
private val main = Handler(Looper.getMainLooper())

class AppLovinAdView(sdk: AppLovinSdk?, val adSize: AppLovinAdSize, context: Context) : View(context) {
    var adClickListener: AppLovinAdClickListener? = null
    var renderedAd: AppLovinAd? = null
        private set
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    fun renderAd(ad: AppLovinAd) {
        renderedAd = ad
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun destroy() {
        isDestroyed = true
    }
}

class AppLovinInterstitialAd private constructor() {
    var adClickListener: AppLovinAdClickListener? = null
    var adDisplayListener: AppLovinAdDisplayListener? = null

    /**
     * Displayed and hidden follow at once and no screen is shown, unlike the AppLovin SDK, which
     * renders a fullscreen ad between them.
     */
    fun showAndRender(ad: AppLovinAd?) {
        main.post {
            adDisplayListener?.adDisplayed(ad)
            adDisplayListener?.adHidden(ad)
        }
    }

    companion object {
        @JvmStatic
        fun create(sdk: AppLovinSdk?, context: Context) = AppLovinInterstitialAd()
    }
}

class AppLovinIncentivizedInterstitial private constructor(private val zoneId: String, private val sdk: AppLovinSdk?) {
    private var ad: AppLovinAd? = null

    val isAdReadyToDisplay: Boolean
        get() = ad != null

    fun preload(listener: AppLovinAdLoadListener) {
        val sdk = sdk ?: return
        val received = object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) {
                this@AppLovinIncentivizedInterstitial.ad = ad
                listener.adReceived(ad)
            }

            override fun failedToReceiveAd(errorCode: Int) = listener.failedToReceiveAd(errorCode)
        }
        if (zoneId.isEmpty()) sdk.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, received)
        else sdk.adService.loadNextAdForZoneId(zoneId, received)
    }

    /**
     * The reward listener is never called here, unlike the AppLovin SDK, which reports reward
     * verification to it. Playback always ends at 100 percent, fully watched.
     */
    fun show(context: Context, rewardListener: Any?, videoListener: AppLovinAdVideoPlaybackListener?,
             displayListener: AppLovinAdDisplayListener?, clickListener: AppLovinAdClickListener?) {
        val shown = ad ?: return
        ad = null
        main.post {
            displayListener?.adDisplayed(shown)
            videoListener?.videoPlaybackBegan(shown)
            videoListener?.videoPlaybackEnded(shown, 100.0, true)
            displayListener?.adHidden(shown)
        }
    }

    companion object {
        @JvmStatic
        fun create(sdk: AppLovinSdk?) = AppLovinIncentivizedInterstitial("", sdk)

        @JvmStatic
        fun create(zoneId: String, sdk: AppLovinSdk?) = AppLovinIncentivizedInterstitial(zoneId, sdk)
    }
}
