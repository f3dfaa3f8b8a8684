// Stand-in for the StartApp SDK's 3D banner. No network calls.
package com.startapp.sdk.ads.banner.banner3d

import android.app.Activity
import com.startapp.sdk.ads.banner.BannerBase
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.adsbase.model.AdPreferences

class Banner3D(activity: Activity, preferences: AdPreferences, listener: BannerListener) :
    BannerBase(activity, preferences, listener)
