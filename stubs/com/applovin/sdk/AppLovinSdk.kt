// Stand-in for the AppLovin SDK (com.applovin.sdk): only the members that the AppLovin adapter
// calls. Initialization completes on the main thread; a load for the default placement or a
// non-empty zone fills, one for an empty zone fails with code 204 (no fill). It keeps the
// settings and privacy flags handed to it. No network calls.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

internal val mainHandler = Handler(Looper.getMainLooper())

class AppLovinSdk private constructor(val sdkKey: String, val settings: AppLovinSdkSettings) {
    val adService = AppLovinAdService()
    var isInitialized = false
        private set

    fun initializeSdk(listener: SdkInitializationListener) {
        mainHandler.post {
            isInitialized = true
            listener.onSdkInitialized(AppLovinSdkConfiguration())
        }
    }

    interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration?)
    }

    companion object {
        const val VERSION = "9.14.6"

        /**
         * Each call builds a new instance and ignores the context, unlike the AppLovin SDK, which
         * hands back one shared instance per SDK key.
         */
        @JvmStatic
        fun getInstance(sdkKey: String, settings: AppLovinSdkSettings, context: Context) =
            AppLovinSdk(sdkKey, settings)
    }
}

class AppLovinSdkConfiguration

class AppLovinSdkSettings {
    var isMuted = false
    var isVerboseLogging = false
    var testDeviceAdvertisingIds: List<String> = emptyList()
}

class AppLovinAd(val zoneId: String, val size: AppLovinAdSize)

class AppLovinAdSize private constructor(val label: String) {
    companion object {
        @JvmField val BANNER = AppLovinAdSize("BANNER")
        @JvmField val LEADER = AppLovinAdSize("LEADER")
        @JvmField val INTERSTITIAL = AppLovinAdSize("INTERSTITIAL")
    }
}

class AppLovinAdService {
    fun loadNextAd(size: AppLovinAdSize, listener: AppLovinAdLoadListener) = load("", size, listener)

    fun loadNextAdForZoneId(zoneId: String, listener: AppLovinAdLoadListener) {
        if (zoneId.isEmpty()) mainHandler.post { listener.failedToReceiveAd(204) }
        else load(zoneId, AppLovinAdSize.INTERSTITIAL, listener)
    }

    private fun load(zoneId: String, size: AppLovinAdSize, listener: AppLovinAdLoadListener) {
        mainHandler.post { listener.adReceived(AppLovinAd(zoneId, size)) }
    }
}

interface AppLovinAdLoadListener {
    fun adReceived(ad: AppLovinAd?)
    fun failedToReceiveAd(errorCode: Int)
}

interface AppLovinAdClickListener {
    fun adClicked(ad: AppLovinAd?)
}

interface AppLovinAdDisplayListener {
    fun adDisplayed(ad: AppLovinAd?)
    fun adHidden(ad: AppLovinAd?)
}

interface AppLovinAdVideoPlaybackListener {
    fun videoPlaybackBegan(ad: AppLovinAd?)
    fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean)
}

object AppLovinPrivacySettings {
    var hasUserConsent: Boolean? = null
        private set
    var doNotSell: Boolean? = null
        private set
    var isAgeRestrictedUser: Boolean? = null
        private set

    @JvmStatic
    fun setHasUserConsent(consent: Boolean, context: Context) {
        hasUserConsent = consent
    }

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean, context: Context) {
        this.doNotSell = doNotSell
    }

    @JvmStatic
    fun setIsAgeRestrictedUser(restricted: Boolean, context: Context) {
        isAgeRestrictedUser = restricted
    }
}
