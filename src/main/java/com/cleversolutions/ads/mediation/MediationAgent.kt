/*
 * Base class for one network placement of one ad type. The waterfall marks the agent as loading
 * and calls requestAd; the subclass answers with onAdLoaded or onAdFailedToLoad, which set the
 * loaded flag and the rest time and then hand control back to the waterfall. Show events pass
 * through the waterfall, which delivers them to the app callback on the main thread. The flags are
 * volatile because the worker thread and the main thread both read them.
 */
package com.cleversolutions.ads.mediation

import android.os.SystemClock
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdWaterfall
import com.cleversolutions.internal.CASLogger
import java.util.concurrent.Callable

/**
 * One placement of a network for one ad type: loads and shows its ads and reports their events
 * to the manager's waterfall.
 */
abstract class MediationAgent {
    /** The SDK version of the network. */
    abstract val versionInfo: String

    internal var label = ""
    /**
     * Set by the manager when the agent is created; while it is null, events reach no waterfall.
     */
    internal var waterfall: AdWaterfall? = null

    /** Seconds of rest after a failed load that names no delay. */
    internal var defaultRest = DEFAULT_REST

    /** True while a request of the waterfall waits for its answer. */
    @Volatile
    internal var isLoading = false

    /** Elapsed realtime before which the agent is not requested again. */
    @Volatile
    internal var restUntil = 0L

    @Volatile
    private var cached = false

    /** The global ads settings. */
    val adSettings: AdsSettings
        get() = CAS.settings

    /** True when the ad can be shown now. */
    open val isAdReady: Boolean
        get() = isAdCached()

    /** True while a loaded ad is held. */
    open fun isAdCached(): Boolean = cached

    /** The readiness that the SDK only answers on the main thread. */
    open fun isAdReadyMainThread(): Boolean = isAdCached()

    /** Asks [isAdReadyMainThread] on the main thread and waits for the answer. */
    fun checkAdReadyMainThread(): Boolean =
        CASHandler.awaitMain(READY_TIMEOUT, Callable { isAdReadyMainThread() }) ?: false

    /** Starts a load; the answer is [onAdLoaded] or [onAdFailedToLoad]. Called on the worker. */
    abstract fun requestAd()

    /** Shows the loaded ad; called on the main thread. */
    abstract fun showAd()

    /** Drops the loaded ad. */
    open fun disposeAd() {
        cached = false
    }

    /**
     * isLoading is cleared before the waterfall is told, so its next pass sees this agent as
     * loaded rather than busy.
     */
    fun onAdLoaded() {
        cached = true
        isLoading = false
        log("Loaded")
        waterfall?.onLoaded(this)
    }

    /**
     * The load failed: the agent rests [delay] seconds before it may be requested again
     * (negative: no rest).
     */
    @JvmOverloads
    fun onAdFailedToLoad(message: String?, delay: Float = defaultRest) {
        cached = false
        isLoading = false
        // Seconds become milliseconds: a delay of 2.5 rests 2500 ms; a negative delay clears the
        // rest, so the agent can be requested at once.
        restUntil = if (delay < 0f) 0L else SystemClock.elapsedRealtime() + (delay * 1000).toLong()
        log("Load failed: $message")
        waterfall?.onFailed(this)
    }

    fun onAdShown() = tell { onShown() }

    fun onAdClicked() = tell { onClicked() }

    /** The ad was watched to its end: the callback of a rewarded ad hears it. */
    fun onAdCompleted() {
        // Only a rewarded waterfall forwards completion; other types drop it.
        if (waterfall?.type == AdType.Rewarded) tell { onComplete() }
    }

    fun onAdClosed() {
        log("Closed")
        waterfall?.onClosed(this)
    }

    /** The show failed: the agent rests [delay] milliseconds before it may be requested again. */
    fun showFailed(message: String, delay: Long) {
        disposeAd()
        // This delay is in milliseconds, unlike onAdFailedToLoad; the waterfall's own show
        // failures pass 0, so the rest ends immediately.
        restUntil = if (delay < 0L) 0L else SystemClock.elapsedRealtime() + delay
        warning("Show failed: $message")
        waterfall?.onShowFailed(this, message)
    }

    private fun tell(event: AdCallback.() -> Unit) {
        waterfall?.tell(event)
    }

    fun log(message: String) {
        CASLogger.d { "[$label] $message" }
    }

    fun warning(message: String) {
        Log.w("CAS", "[$label] $message")
    }

    internal companion object {
        const val DEFAULT_REST = 10f
        const val READY_TIMEOUT = 5L
    }
}
