/*
 * Turns a network name into a new mediation provider instance, or into null when the name is
 * unknown or the provider cannot be created.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.mediation.MediationProvider

object MediationProviderFactory {
    /**
     * Names must match exactly, including case, and each call creates a new instance. Some
     * providers are built directly, while others are loaded by class name so that their modules
     * may be absent.
     */
    fun createProvider(net: String): MediationProvider? = when (net) {
        "AdColony" -> AdColonyProvider()
        "InMobi" -> byName("com.cleversolutions.internal.adapters.InMobiProvider")
        "Vungle" -> VungleMediationProvider()
        "AdMob" -> AdMobProvider()
        "AppLovin" -> AppLovinProvider()
        "Unity" -> UnityAdsMediation()
        "IronSource" -> IronSourceProvider()
        "Yandex" -> try {
            // The same reflective lookup as byName, written inline; a failure yields null.
            Class.forName("com.cleversolutions.ads.mediation.ya.YaProvider").newInstance() as? MediationProvider
        } catch (e: Throwable) {
            null
        }
        "AdManager" -> AdMobMediationProvider()
        "Chartboost" -> byName("com.cleversolutions.internal.adapters.ChartboostAdapter")
        "Facebook" -> try {
            Class.forName("com.cleversolutions.ads.mediation.fb.FBProvider").newInstance() as? MediationProvider
        } catch (e: Throwable) {
            null
        }
        "Kidoz" -> byName("com.cleversolutions.internal.adapters.KidozProvider")
        "StartApp" -> StartAppProvider()
        "LastPage" -> byName("com.cleversolutions.lastpagead.LastPageProvider")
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

    /** An adapter of a module that this code does not hold, looked up by class name. */
    private fun byName(className: String): MediationProvider? = try {
        // newInstance needs an accessible no-argument constructor. The as? cast turns a class that
        // is not a MediationProvider into null, and catching Throwable also covers class-loading
        // errors.
        Class.forName(className).newInstance() as? MediationProvider
    } catch (e: Throwable) {
        null
    }
}
