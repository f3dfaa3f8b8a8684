// Stand-in for the AdColony SDK (com.adcolony.sdk): only the members that the AdColony adapter
// calls. After configure with an app id, a request for a non-empty zone fills and one for an
// empty zone is not filled; a show opens, rewards (unless the zone is known as not rewarded) and
// closes. Callbacks come on the main thread. It keeps the app options handed to it. Zone types
// are unknown (getZone gives null) unless a test puts a zone into `zones`. No network calls.
package com.adcolony.sdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

object AdColony {
    private val main = Handler(Looper.getMainLooper())
    private var application: Application? = null
    private var options: AdColonyAppOptions? = null
    private var rewardListener: AdColonyRewardListener? = null

    /** Zones whose type is known, by id. */
    val zones = HashMap<String, AdColonyZone>()
    var configuredZones: List<String> = emptyList()
        private set

    @JvmStatic
    fun configure(app: Application, options: AdColonyAppOptions, appId: String, vararg zoneIds: String): Boolean {
        if (appId.isEmpty()) return false
        application = app
        this.options = options
        configuredZones = zoneIds.toList()
        return true
    }

    @JvmStatic
    fun getAppOptions(): AdColonyAppOptions? = options

    @JvmStatic
    fun setAppOptions(options: AdColonyAppOptions) {
        this.options = options
    }

    @JvmStatic
    fun setRewardListener(listener: AdColonyRewardListener) {
        rewardListener = listener
    }

    @JvmStatic
    fun getZone(zoneId: String): AdColonyZone? = zones[zoneId]

    @JvmStatic
    fun requestInterstitial(zoneId: String, listener: AdColonyInterstitialListener): Boolean {
        if (application == null) return false
        main.post {
            if (zoneId.isEmpty()) listener.onRequestNotFilled(AdColonyZone(zoneId, false))
            else listener.onRequestFilled(AdColonyInterstitial(zoneId, listener))
        }
        return true
    }

    @JvmStatic
    fun requestAdView(zoneId: String, listener: AdColonyAdViewListener, size: AdColonyAdSize): Boolean {
        val app = application ?: return false
        main.post {
            if (zoneId.isEmpty()) listener.onRequestNotFilled(AdColonyZone(zoneId, false))
            else listener.onRequestFilled(AdColonyAdView(app, zoneId, size))
        }
        return true
    }

    /**
     * Opens, rewards and closes in a single main-thread message with nothing displayed, whereas
     * the AdColony SDK plays the ad full screen and calls onClosed only when the user leaves it.
     */
    internal fun show(ad: AdColonyInterstitial) {
        main.post {
            ad.listener.onOpened(ad)
            if (zones[ad.zoneID]?.isRewarded != false)
                rewardListener?.onReward(AdColonyReward(ad.zoneID, true))
            ad.listener.onClosed(ad)
        }
    }
}

class AdColonyAppOptions {
    var testMode = false
        private set
    var keepScreenOn = false
        private set
    val frameworkRequired = HashMap<String, Boolean>()
    val consentStrings = HashMap<String, String>()

    fun setTestModeEnabled(enabled: Boolean) = apply { testMode = enabled }
    fun setPrivacyFrameworkRequired(framework: String, required: Boolean) = apply { frameworkRequired[framework] = required }
    fun setPrivacyConsentString(framework: String, consent: String) = apply { consentStrings[framework] = consent }
    fun setKeepScreenOn(keep: Boolean) = apply { keepScreenOn = keep }
}

class AdColonyAdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdColonyAdSize(320, 50)
        @JvmField val LEADERBOARD = AdColonyAdSize(728, 90)
        @JvmField val MEDIUM_RECTANGLE = AdColonyAdSize(300, 250)
        @JvmField val SKYSCRAPER = AdColonyAdSize(160, 600)
    }
}

class AdColonyZone(val zoneID: String, val isRewarded: Boolean)

class AdColonyReward(val zoneID: String, private val success: Boolean) {
    fun success() = success
}

interface AdColonyRewardListener {
    fun onReward(event: AdColonyReward?)
}

class AdColonyAdView(context: Context, val zoneId: String, val adSize: AdColonyAdSize) : View(context) {
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }
}

abstract class AdColonyAdViewListener {
    abstract fun onRequestFilled(view: AdColonyAdView?)
    open fun onRequestNotFilled(zone: AdColonyZone?) {}
    open fun onClicked(view: AdColonyAdView?) {}
    open fun onLeftApplication(view: AdColonyAdView?) {}
    open fun onOpened(view: AdColonyAdView?) {}
    open fun onClosed(view: AdColonyAdView?) {}
}

class AdColonyInterstitial internal constructor(val zoneID: String, internal val listener: AdColonyInterstitialListener) {
    var isDestroyed = false
        private set

    fun show(): Boolean {
        if (isDestroyed) return false
        AdColony.show(this)
        return true
    }

    fun destroy() {
        isDestroyed = true
    }
}

abstract class AdColonyInterstitialListener {
    abstract fun onRequestFilled(ad: AdColonyInterstitial?)
    open fun onRequestNotFilled(zone: AdColonyZone?) {}
    open fun onExpiring(ad: AdColonyInterstitial?) {}
    open fun onOpened(ad: AdColonyInterstitial?) {}
    open fun onClicked(ad: AdColonyInterstitial?) {}
    open fun onLeftApplication(ad: AdColonyInterstitial?) {}
    open fun onClosed(ad: AdColonyInterstitial?) {}
}
