/*
 * Connects the target ad source to the mediation layer. initMain applies the debug and demo
 * settings, starts the shared TargetAdManager, subscribes to settings changes and reports
 * initialization; the init methods then build one agent per ad format. Banner settings are parsed
 * from the mediation info and preloaded through the manager's loader unless marked as a
 * placeholder. Interstitial and rewarded agents are built directly from the info.
 */
package com.cleversolutions.targetad

import androidx.annotation.Keep

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper

@Keep
class TargetAdProvider : MediationProvider, AdsSettings.OptionsListener {

    override val requiredVersion: String
        get() = "1.6.11"

    override fun isEarlyInit(): Boolean = false

    override fun getVersionAndVerify(): String {
        // Reflection makes this throw when the CAS class or its getSDKVersion method is absent, so
        // the version lookup also serves as the presence check.
        val clazz = Class.forName("com.cleversolutions.ads.android.CAS")
        return clazz.getMethod("getSDKVersion").invoke(null) as String
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // Do nothing
    }

    override fun initMain(wrapper: MediationWrapper) {
        // Applies the current debug flag immediately; registering on the next line routes later
        // changes to onDebugModeChanged.
        onDebugModeChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)
        TargetAdManager.instance.setDemoMode(wrapper.isDemoAdMode)
        TargetAdManager.instance.start()
        // Success is reported once start returns without throwing.
        wrapper.onInitialized(true)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        TargetAdManager.instance.setDebug(debug)
    }

    override fun onGDPRStateChanged(consent: Boolean?) {
        // Do nothing
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        // Do nothing
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        // Do nothing
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {
        // Do nothing
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val data = TargetAdKit.from(info)
        // Settings without an alias are rejected before any load or agent is created.
        if (data.alias.isEmpty()) throw Exception("Empty settings")

        // A suffix of "plug" gives an agent flagged as non-banner with no preload; any other
        // suffix, including an empty one, starts a banner load right away.
        val isBanner = data.suffix != "plug"
        if (isBanner) TargetAdManager.instance.loader().load(data, AdType.Banner)
        return TargetBannerAgent(data, info.label, isBanner)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return TargetAdAgent(info, AdType.Interstitial)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return TargetAdAgent(info, AdType.Rewarded)
    }
}
