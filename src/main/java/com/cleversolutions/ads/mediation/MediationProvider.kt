/*
 * The manager calls prepareSettings for each placement of the network and then initMain; after a
 * successful answer it calls the init method for each placement to make the agents.
 */
package com.cleversolutions.ads.mediation

/**
 * Adapter of one ad network: prepares and initializes its SDK and makes its agents.
 */
interface MediationProvider {
    /** The lowest SDK version this adapter works with; empty for any. */
    val requiredVersion: String

    /** The SDK version; throws when the SDK is missing. */
    fun getVersionAndVerify(): String

    /** True when the network must be initialized before the others. */
    fun isEarlyInit(): Boolean

    /** Called for each placement of the network before [initMain]. */
    fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper)

    /** Initializes the SDK on the worker thread and answers through the wrapper. */
    fun initMain(wrapper: MediationWrapper)

    /**
     * If this throws, the manager skips only this placement.
     */
    fun initBanner(info: MediationInfo): MediationBannerAgent

    fun initInterstitial(info: MediationInfo): MediationAgent

    fun initRewarded(info: MediationInfo): MediationAgent
}
