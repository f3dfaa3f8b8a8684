// Stand-in for the StartApp SDK (com.startapp.sdk.adsbase): only the members that the StartApp
// adapter calls. After init with an app id, loads fill; before it they fail. A show displays,
// completes the video (rewarded mode) and hides, on the main thread. It keeps the consent and
// test mode handed to it. No network calls.
package com.startapp.sdk.adsbase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.model.AdPreferences

internal val mainHandler = Handler(Looper.getMainLooper())

object StartAppSDK {
    var appId = ""
        private set
    var testAds = false
        private set
    var consent: Boolean? = null
        private set

    @JvmStatic
    fun getVersion() = "4.6.3"

    @JvmStatic
    fun setTestAdsEnabled(enabled: Boolean) {
        testAds = enabled
    }

    // The returnAds flag is ignored here. In the StartApp SDK it turns return ads on or off.
    @JvmStatic
    fun init(context: Context, appId: String, returnAds: Boolean) {
        this.appId = appId
    }

    @JvmStatic
    fun setUserConsent(context: Context, type: String, timestamp: Long, consent: Boolean) {
        this.consent = consent
    }
}

/** An ad of the SDK; errorMessage tells why it failed. */
open class Ad {
    var errorMessage: String? = null
}

interface VideoListener {
    fun onVideoCompleted()
}

class StartAppAd(context: Context) : Ad() {
    enum class AdMode { AUTOMATIC, REWARDED_VIDEO }

    private var videoListener: VideoListener? = null
    private var mode = AdMode.AUTOMATIC
    var preferences: AdPreferences? = null
        private set
    var isReady = false
        private set

    fun setVideoListener(listener: VideoListener) {
        videoListener = listener
    }

    fun loadAd(mode: AdMode, preferences: AdPreferences, listener: AdEventListener) {
        this.mode = mode
        this.preferences = preferences
        mainHandler.post {
            if (StartAppSDK.appId.isEmpty()) {
                errorMessage = "SDK not initialized"
                listener.onFailedToReceiveAd(this)
            } else {
                isReady = true
                listener.onReceiveAd(this)
            }
        }
    }

    fun showAd(adTag: String?, listener: AdDisplayListener) {
        val ready = isReady
        isReady = false
        mainHandler.post {
            if (!ready) return@post listener.adNotDisplayed(this)
            listener.adDisplayed(this)
            if (mode == AdMode.REWARDED_VIDEO) videoListener?.onVideoCompleted()
            listener.adHidden(this)
        }
    }

    companion object {
        @JvmStatic
        fun enableConsent(context: Context, enabled: Boolean) {}

        /**
         * Does nothing here, unlike the StartApp SDK, which turns off its splash ad.
         */
        @JvmStatic
        fun disableSplash() {}

        /**
         * Does nothing here, whereas the SDK turns off its automatic interstitials.
         */
        @JvmStatic
        fun disableAutoInterstitial() {}
    }
}
