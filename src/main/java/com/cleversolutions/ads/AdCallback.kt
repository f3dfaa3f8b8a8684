/*
 * Event hooks for a shown ad; each defaults to doing nothing, so callers override only the ones
 * they need.
 */
package com.cleversolutions.ads

/**
 * Events of a shown interstitial or rewarded ad, on the main thread.
 */
interface AdCallback {
    fun onShown() {}
    fun onShowFailed(message: String) {}
    fun onClicked() {}
    /** The rewarded ad is watched to its end: the user earns the reward. */
    fun onComplete() {}
    fun onClosed() {}
}
