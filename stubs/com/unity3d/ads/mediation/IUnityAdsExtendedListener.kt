// Stand-in for the Unity Ads SDK's listener interface.
package com.unity3d.ads.mediation

import com.unity3d.ads.UnityAds

/**
 * Unlike Unity Ads, this stub does not extend IUnityAdsListener.
 */
interface IUnityAdsExtendedListener {
    fun onUnityAdsReady(placementId: String?)
    fun onUnityAdsStart(placementId: String?)
    fun onUnityAdsFinish(placementId: String?, state: UnityAds.FinishState?)
    fun onUnityAdsClick(placementId: String?)
    fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?)
    fun onUnityAdsPlacementStateChanged(placementId: String, oldState: UnityAds.PlacementState, newState: UnityAds.PlacementState)
}
