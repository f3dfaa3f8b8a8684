package com.cleversolutions.ads

import android.view.ViewGroup

/**
 * Mediation of one manager ID: loads ads of its networks in waterfall order and shows them.
 */
interface MediationManager {
    /** The manager ID this manager was initialized with. */
    val managerID: String

    /** True when an ad of the type is loaded and can be shown. */
    fun isAdReady(type: AdType): Boolean

    /**
     * Shows an interstitial or rewarded ad; the callback hears a show failure when none is ready.
     */
    fun show(type: AdType, callback: AdCallback?)

    /** Places banners of the size in the container until [hideBanner]. */
    fun showBanner(container: ViewGroup, size: AdSize)

    /** Takes the shown banner out of its container. */
    fun hideBanner()
}
