// Stand-in for the Unity Ads SDK's properties.
package com.unity3d.services.core.properties

object SdkProperties {
    @JvmStatic
    fun getVersionName() = "3.5.0"
}
