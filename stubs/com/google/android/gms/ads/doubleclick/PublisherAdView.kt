// Stand-in for the Google Mobile Ads SDK's Ad Manager (Publisher) classes: they load and show as
// the AdMob ones do. No network calls.
package com.google.android.gms.ads.doubleclick

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.InterstitialAd

class PublisherAdRequest private constructor(extras: Map<Class<*>, Bundle>) : AdRequest(extras) {
    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = apply { extras[adapter] = bundle }
        fun build() = PublisherAdRequest(extras)
    }
}

class PublisherAdView(context: Context) : BaseAdView(context) {
    var adSizes: List<AdSize> = emptyList()
        private set

    fun setAdSizes(vararg sizes: AdSize) {
        adSizes = sizes.toList()
    }
}

class PublisherInterstitialAd(context: Context?) : InterstitialAd(context)
