package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.lastpagead.LastPageProvider

/**
 * Maps a network name from configuration to its adapter. Unknown names give null.
 */
object MediationProviderFactory {
    fun createProvider(net: String): MediationProvider? = when (net) {
        "AdColony" -> AdColonyProvider()
        "InMobi" -> InMobiProvider()
        "Vungle" -> VungleMediationProvider()
        "AdMob" -> AdMobProvider()
        "AppLovin" -> AppLovinProvider()
        "Unity" -> UnityAdsMediation()
        "IronSource" -> IronSourceProvider()
        "Yandex" -> try {
            // These adapters are looked up by class name at runtime, so the build works without
            // their modules. A missing or failing class gives null, the same result as an unknown
            // name.
            Class.forName("com.cleversolutions.ads.mediation.ya.YaProvider").newInstance() as? MediationProvider
        } catch (e: Throwable) {
            null
        }
        "AdManager" -> AdMobMediationProvider()
        "Chartboost" -> ChartboostAdapter()
        "Facebook" -> try {
            Class.forName("com.cleversolutions.ads.mediation.fb.FBProvider").newInstance() as? MediationProvider
        } catch (e: Throwable) {
            null
        }
        "Kidoz" -> KidozProvider()
        "StartApp" -> StartAppProvider()
        "LastPage" -> LastPageProvider()
        "SuperAwesome" -> SuperAwesomeProvider()
        "PSVTarget" -> try {
            Class.forName("com.cleversolutions.targetad.TargetAdProvider").newInstance() as? MediationProvider
        } catch (e: Throwable) {
            null
        }
        "VAST" -> try {
            Class.forName("com.cleversolutions.ads.android.vastplayer.VASTProvider").newInstance() as? MediationProvider
        } catch (e: Throwable) {
            null
        }
        else -> null
    }
}
