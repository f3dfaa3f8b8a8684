// Stand-in for the Vungle SDK (com.vungle.warren): only the members that the Vungle adapter
// calls. Init with an app id succeeds on the main thread. Before it, a load fails with code 9;
// after it, a load for a non-empty placement loads and one for an empty placement fails with
// code 1 (no fill). A play starts, is viewed, rewards the full view and ends. It keeps the
// consent, CCPA status and muted config handed to it. No network calls.
package com.vungle.warren

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import com.vungle.warren.error.VungleException

object Vungle {
    enum class Consent { OPTED_IN, OPTED_OUT }

    private val main = Handler(Looper.getMainLooper())
    private val loaded = HashSet<String>()
    private var context: Context? = null
    var consent: Consent? = null
        private set
    var ccpaStatus: Consent? = null
        private set
    var lastPlayConfig: AdConfig? = null
        private set

    @JvmStatic
    fun init(appId: String, context: Context, callback: InitCallback, settings: VungleSettings) {
        main.post {
            if (appId.isEmpty()) return@post callback.onError(VungleException(6, "App id is empty"))
            this.context = context
            callback.onSuccess()
        }
    }

    /** Answers a load on the main thread: code 9 before init, 1 for an empty placement. */
    internal fun answerLoad(placement: String, callback: LoadAdCallback) {
        main.post {
            when {
                context == null -> callback.onError(placement, VungleException(9, "Vungle not initialized"))
                placement.isEmpty() -> callback.onError(placement, VungleException(1, "No fill"))
                else -> {
                    loaded.add(placement)
                    callback.onAdLoad(placement)
                }
            }
        }
    }

    @JvmStatic
    fun loadAd(placement: String, callback: LoadAdCallback) = answerLoad(placement, callback)

    @JvmStatic
    fun loadAd(placement: String, config: AdConfig, callback: LoadAdCallback) = answerLoad(placement, callback)

    @JvmStatic
    fun canPlayAd(placement: String) = placement in loaded

    @JvmStatic
    fun playAd(placement: String, config: AdConfig, callback: PlayAdCallback) {
        lastPlayConfig = config
        val ready = loaded.remove(placement)
        main.post {
            if (!ready) return@post callback.onError(placement, VungleException(10, "Ad not loaded"))
            callback.onAdStart(placement)
            callback.onAdViewed(placement)
            callback.onAdRewarded(placement)
            callback.onAdEnd(placement, true, false)
            callback.onAdEnd(placement)
        }
    }

    @JvmStatic
    fun getNativeAd(placement: String, config: AdConfig, callback: PlayAdCallback): VungleNativeAd? {
        val context = context ?: return null
        return if (loaded.remove(placement)) VungleNativeAd(context) else null
    }

    internal fun takeLoaded(placement: String) = loaded.remove(placement)

    internal fun context() = context

    @JvmStatic
    fun updateConsentStatus(status: Consent, consentMessageVersion: String) {
        consent = status
    }

    @JvmStatic
    fun updateCCPAStatus(status: Consent) {
        ccpaStatus = status
    }
}

object Banners {
    @JvmStatic
    fun loadBanner(placement: String, size: AdConfig.AdSize, callback: LoadAdCallback) = Vungle.answerLoad(placement, callback)

    @JvmStatic
    fun getBanner(placement: String, size: AdConfig.AdSize, callback: PlayAdCallback): VungleBanner? {
        val context = Vungle.context() ?: return null
        return if (Vungle.takeLoaded(placement)) VungleBanner(context, size) else null
    }
}

class AdConfig {
    enum class AdSize { BANNER, BANNER_SHORT, BANNER_LEADERBOARD, VUNGLE_MREC }

    var adSize: AdSize? = null
    var isMuted = false
        private set

    fun setMuted(muted: Boolean) {
        isMuted = muted
    }
}

class VungleSettings private constructor(val bannerRefreshDisabled: Boolean) {
    class Builder {
        private var refreshDisabled = false
        fun disableBannerRefresh() = apply { refreshDisabled = true }
        fun build() = VungleSettings(refreshDisabled)
    }
}

class VungleBanner(context: Context, val size: AdConfig.AdSize) : RelativeLayout(context) {
    var lifeCycleManagementDisabled = false
        private set
    var isRendered = false
        private set
    var isAdVisible = false
        private set
    var isDestroyed = false
        private set

    fun disableLifeCycleManagement(disabled: Boolean) {
        lifeCycleManagementDisabled = disabled
    }

    /**
     * Only a flag is set; nothing is shown and no callback fires, while the SDK renders the ad
     * here.
     */
    fun renderAd() {
        isRendered = true
    }

    fun setAdVisibility(visible: Boolean) {
        isAdVisible = visible
    }

    fun destroyAd() {
        isDestroyed = true
    }
}

class VungleNativeAd(private val context: Context) {
    private var view: View? = null
    var isAdVisible = false
        private set
    var isFinished = false
        private set

    fun renderNativeView(): View? = view ?: View(context).also { view = it }

    fun setAdVisibility(visible: Boolean) {
        isAdVisible = visible
    }

    fun finishDisplayingAd() {
        isFinished = true
    }
}

interface InitCallback {
    fun onSuccess()
    fun onError(exception: VungleException?)
    fun onAutoCacheAdAvailable(placementId: String?)
}

interface LoadAdCallback {
    fun onAdLoad(placementReferenceId: String?)
    fun onError(placementReferenceId: String?, exception: VungleException?)
}

interface PlayAdCallback {
    fun onAdStart(placementReferenceId: String?)
    fun onAdEnd(placementReferenceId: String?, completed: Boolean, isCTAClicked: Boolean)
    fun onAdEnd(placementReferenceId: String?)
    fun onAdClick(placementReferenceId: String?)
    fun onAdRewarded(placementReferenceId: String?)
    fun onAdLeftApplication(placementReferenceId: String?)
    fun onError(placementReferenceId: String?, exception: VungleException?)
    fun onAdViewed(placementReferenceId: String?)
}
