// Stand-in for the Google Mobile Ads SDK's initialization types. No network calls.
package com.google.android.gms.ads.initialization

/**
 * No members here, unlike the SDK's adapter status map.
 */
interface InitializationStatus

interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus?)
}
