// Stand-in for the Google Mobile Ads SDK's rewarded ads: a load fills for a non-empty unit; a
// show opens, earns the reward and closes. No network calls.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.answerLoad
import com.google.android.gms.ads.mainHandler

class RewardItem(val type: String, val amount: Int)

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdFailedToShow(error: AdError?) {}
    open fun onRewardedAdClosed() {}
    abstract fun onUserEarnedReward(item: RewardItem)
}

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(error: LoadAdError?) {}
}

class RewardedAd(context: Context, private val adUnitId: String) {
    var isLoaded = false
        private set
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        this.request = request
        answerLoad(adUnitId, { isLoaded = true; callback.onRewardedAdLoaded() }, { callback.onRewardedAdFailedToLoad(it) })
    }

    fun show(activity: Activity, callback: RewardedAdCallback) {
        if (!isLoaded) return callback.onRewardedAdFailedToShow(AdError(1, "Ad not loaded"))
        isLoaded = false
        mainHandler.post {
            callback.onRewardedAdOpened()
            // The reward is always one of type "coins", whereas the SDK gives the amount and type
            // set for the ad unit.
            callback.onUserEarnedReward(RewardItem("coins", 1))
            callback.onRewardedAdClosed()
        }
    }
}
