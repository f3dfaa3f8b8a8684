// Stand-in for the StartApp SDK's banners: a load after init is received, before it fails, on the
// main thread. No network calls.
package com.startapp.sdk.ads.banner

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.startapp.sdk.ads.banner.bannerstandard.BannerStandard
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.model.AdPreferences

interface BannerListener {
    fun onReceiveAd(view: View?)
    fun onFailedToReceiveAd(view: View?)
    fun onClick(view: View?)
    fun onImpression(view: View?)
}

abstract class BannerBase(activity: Activity, val preferences: AdPreferences, private val listener: BannerListener) :
    FrameLayout(activity) {
    var errorMessage: String? = null
        private set

    /**
     * The width and height are ignored, and the banner stays empty, whereas the StartApp SDK
     * renders an ad into it.
     */
    fun loadAd(width: Int, height: Int) {
        Handler(Looper.getMainLooper()).post {
            if (StartAppSDK.appId.isEmpty()) {
                errorMessage = "SDK not initialized"
                listener.onFailedToReceiveAd(this)
            } else {
                listener.onReceiveAd(this)
            }
        }
    }
}

class Banner(activity: Activity, preferences: AdPreferences, listener: BannerListener) :
    BannerStandard(activity, preferences, listener)

class Mrec(activity: Activity, preferences: AdPreferences, listener: BannerListener) :
    BannerStandard(activity, preferences, listener)
