// Stand-in for the IronSource SDK's utilities. No network calls.
package com.ironsource.mediationsdk.utils

object IronSourceUtils {
    @JvmStatic
    fun getSDKVersion() = "7.0.3.1"
}
