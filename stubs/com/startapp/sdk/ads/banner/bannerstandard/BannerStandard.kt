// Stand-in for the StartApp SDK's standard banner base class. No network calls.
package com.startapp.sdk.ads.banner.bannerstandard

import android.app.Activity
import com.startapp.sdk.ads.banner.BannerBase
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.adsbase.model.AdPreferences

open class BannerStandard(activity: Activity, preferences: AdPreferences, listener: BannerListener) :
    BannerBase(activity, preferences, listener)
