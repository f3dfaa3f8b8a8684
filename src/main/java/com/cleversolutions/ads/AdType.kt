/*
 * Ad formats, each with its own bit: Banner 1, Interstitial 2, Rewarded 4.
 */
package com.cleversolutions.ads

/**
 * Ad formats; the flag of each is `1 shl ordinal` in `enabledAdTypes`.
 */
enum class AdType {
    Banner,
    Interstitial,
    Rewarded;

    /** The bit of this type in `enabledAdTypes`. */
    val flag: Int
        get() = 1 shl ordinal
}
