/*
 * Declares the ad options that every mediation manager shares; an implementation tells the
 * registered listeners when an option changes, so networks can pass the new value on to their own
 * SDKs. The three privacy options are nullable so that an unknown state stays apart from an
 * explicit choice.
 */
package com.cleversolutions.ads

/**
 * Global ads settings, shared by every mediation manager through `CAS.settings`.
 * A change of a value is told to each listener in [optionChangedEvent].
 */
interface AdsSettings {
    /** Verbose logs of the mediation and of the networks that support it. */
    var debugMode: Boolean

    /** Ads play muted where the network allows it. */
    var mutedAdSounds: Boolean

    /** GDPR consent of the user: null while unknown. */
    var consent: Boolean?

    /** CCPA "do not sell" choice of the user: null while unknown. */
    var doNotSell: Boolean?

    /** Child-directed treatment of the app: null while unknown. */
    var isTaggedForChildren: Boolean?

    /** Advertising ids of the devices that get test ads. */
    var testDeviceIDs: MutableSet<String>

    /** Seconds between two banner refreshes. */
    var bannerRefreshInterval: Int

    /** The listeners told of each change of an option. */
    val optionChangedEvent: MutableCollection<OptionsListener>

    /**
     * Receives the changes of the options that networks forward to their SDKs.
     */
    interface OptionsListener {
        // Each method receives the option's new value; the nullable ones receive null when a state
        // is set back to unknown.
        fun onDebugModeChanged(debugMode: Boolean)
        fun onGDPRStateChanged(consent: Boolean?)
        fun onCCPAStateChanged(doNotSell: Boolean?)
        fun onMuteAdSoundsChanged(muted: Boolean)
        fun onTaggedForChildrenChanged(forChildren: Boolean?)
    }
}
