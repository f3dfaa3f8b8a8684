// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members that the
// AdMob adapters call. A load for a non-empty ad unit fills, for an empty one it answers
// "no fill" (code 3); a show opens, rewards (rewarded ads) and closes. Callbacks come on the main
// thread. It keeps the request configuration, the muted state and each request handed to it.
// No network calls.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal val mainHandler = Handler(Looper.getMainLooper())

/** Answers a load on the main thread: filled for a non-empty unit, else no fill. */
internal fun answerLoad(adUnit: String?, loaded: () -> Unit, failed: (LoadAdError) -> Unit) {
    mainHandler.post { if (adUnit.isNullOrEmpty()) failed(LoadAdError(3, "No fill")) else loaded() }
}

object MobileAds {
    private var configuration = RequestConfiguration(
        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED,
        RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED, emptyList())
    var muted = false
        private set
    var initialized = false
        private set

    @JvmStatic
    fun getRequestConfiguration() = configuration

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        this.configuration = configuration
    }

    /**
     * Does nothing here, unlike the Google Mobile Ads SDK, which stops mediation adapters from
     * being initialized.
     */
    @JvmStatic
    fun disableMediationAdapterInitialization(context: Context) {}

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        initialized = true
        mainHandler.post { listener.onInitializationComplete(object : InitializationStatus {}) }
    }

    @JvmStatic
    fun setAppMuted(muted: Boolean) {
        this.muted = muted
    }
}

class RequestConfiguration(
    val tagForChildDirectedTreatment: Int,
    val tagForUnderAgeOfConsent: Int,
    val testDeviceIds: List<String>
) {
    fun toBuilder() = Builder(this)

    class Builder(from: RequestConfiguration) {
        private var child = from.tagForChildDirectedTreatment
        private var underAge = from.tagForUnderAgeOfConsent
        private var testIds = from.testDeviceIds

        fun setTagForChildDirectedTreatment(tag: Int) = apply { child = tag }
        fun setTagForUnderAgeOfConsent(tag: Int) = apply { underAge = tag }
        fun setTestDeviceIds(ids: List<String>) = apply { testIds = ids }
        fun build() = RequestConfiguration(child, underAge, testIds)
    }

    companion object {
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1
    }
}

open class AdRequest protected constructor(private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapter: Class<*>): Bundle? = extras[adapter]

    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = apply { extras[adapter] = bundle }
        fun build() = AdRequest(extras)
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdOpened() {}
    open fun onAdFailedToLoad(error: LoadAdError?) {}
    open fun onAdLeftApplication() {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LEADERBOARD = AdSize(728, 90)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)

        /**
         * Height is fixed by width here: 728 gives 728x90 and 727 gives 727x50. The SDK instead
         * derives the height from the device's screen.
         */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, if (width >= 728) 90 else 50)
    }
}

/** A banner view: loads into itself and tells its listener. */
open class BaseAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var request: AdRequest? = null
        private set
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
        answerLoad(adUnitId, { adListener?.onAdLoaded() }, { adListener?.onAdFailedToLoad(it) })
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

class AdView(context: Context) : BaseAdView(context) {
    var adSize: AdSize? = null
}

open class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
        answerLoad(adUnitId, { isLoaded = true; adListener?.onAdLoaded() }, { adListener?.onAdFailedToLoad(it) })
    }

    /**
     * Opens and closes even when nothing has loaded, unlike the SDK, which shows nothing until a
     * load has succeeded.
     */
    fun show() {
        isLoaded = false
        mainHandler.post {
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }
}
