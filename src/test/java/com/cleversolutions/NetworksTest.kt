/*
 * Runs each network's demo setup end to end through the CAS manager: initialization, an
 * interstitial and a rewarded show, the automatic reload after each, and a banner placed into a
 * container. It also checks that a network started without its key reports its own initialization
 * error. A third check covers privacy and sound settings, which must reach every SDK at
 * initialization and again whenever a setting changes later. start() is the shared path: it resets
 * global state, initializes with a listener that records results, drains both threads, moves the
 * clock and finishes pending in-house pages.
 */
package com.cleversolutions

import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.MediationManagerImpl
import com.adcolony.sdk.AdColony
import com.applovin.sdk.AppLovinPrivacySettings
import com.cleversolutions.internal.adapters.AdMobProvider
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.ironsource.mediationsdk.IronSource
import com.startapp.sdk.adsbase.StartAppSDK
import com.unity3d.ads.metadata.MetaData
import com.vungle.warren.Vungle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworksTest {
    /**
     * Each result is recorded as "<success> <error>", so a good start reads "true null" and a
     * failed one "false <message>".
     */
    private fun start(id: String, demo: Boolean = true): Pair<MediationManagerImpl, List<String>> {
        val results = ArrayList<String>()
        val manager = CAS.initialize(newActivity(), id, 15, demo) { s, e -> results.add("$s $e") }
        flush()
        advance(1500)
        // Finishes any page loads left pending, so readiness checks do not depend on a page that
        // never completed.
        finishPages()
        return manager as MediationManagerImpl to results
    }

    /** The network's demo job through the manager: fullscreen ads and its banner. */
    private fun runJob(net: String) {
        val (manager, results) = start("net.$net")
        assertEquals(listOf("true null"), results)
        for ((type, expected) in listOf(AdType.Interstitial to listOf("shown", "closed"),
                AdType.Rewarded to listOf("shown", "complete", "closed"))) {
            // Each type must be ready before its show, and ready again after only 100 ms more of
            // clock, which proves the manager reloads the type on its own.
            assertTrue("$net $type ready", manager.isAdReady(type))
            val callback = RecordingCallback()
            manager.show(type, callback)
            flush()
            assertEquals("$net $type", expected, callback.events)
            advance(100)
            assertTrue("$net $type loads again", manager.isAdReady(type))
        }
        val container = FrameLayout(CASWeakActivity.get())
        manager.showBanner(container, AdSize.BANNER)
        flush()
        assertEquals("$net banner", 1, container.childCount)
    }

    @Test fun adMob() = runJob("AdMob")
    @Test fun adManager() = runJob("AdManager")
    @Test fun adColony() = runJob("AdColony")
    @Test fun appLovin() = runJob("AppLovin")
    @Test fun ironSource() = runJob("IronSource")
    @Test fun startApp() = runJob("StartApp")
    @Test fun superAwesome() = runJob("SuperAwesome")
    @Test fun unity() = runJob("Unity")
    @Test fun vungle() = runJob("Vungle")

    @Test
    fun networkWithoutItsKeyReportsItsOwnFailure() {
        val expected = mapOf("AppLovin" to "SDK Key Not found", "IronSource" to "Empty App ID",
            "StartApp" to "App id is empty", "Unity" to "Game ID Not Found", "Vungle" to "App ID Not Found")
        for ((net, message) in expected)
            // With demo false every network needs its real key. Each start must report exactly one
            // failed result with that network's own message.
            assertEquals(net, listOf("false $message"), start("net.$net", demo = false).second)
    }

    /** What each SDK stand-in was handed of the privacy and sound settings. */
    private fun privacyState() = listOf(MobileAds.getRequestConfiguration().tagForChildDirectedTreatment, MobileAds.muted,
        AdColony.getAppOptions()!!.consentStrings["GDPR"], AdColony.getAppOptions()!!.consentStrings["CCPA"],
        AppLovinPrivacySettings.hasUserConsent, AppLovinPrivacySettings.doNotSell,
        AppLovinPrivacySettings.isAgeRestrictedUser, IronSource.consent, IronSource.metaData["do_not_sell"],
        StartAppSDK.consent, MetaData.committed["gdpr.consent"], MetaData.committed["privacy.consent"],
        Vungle.consent, Vungle.ccpaStatus)

    @Test
    fun privacyAndSoundSettingsReachEachSdkAtInitAndOnChange() {
        val activity = newActivity()
        // The settings are changed before initialize, so the first check shows what each SDK was
        // handed during its start-up.
        CAS.settings.apply { consent = false; doNotSell = true; isTaggedForChildren = true; mutedAdSounds = true }
        CAS.initialize(activity, null, 15, true)
        flush()
        advance(1500)
        // A worked case: consent false gives AdColony GDPR "0", AppLovin consent false, IronSource
        // consent false and Unity gdpr.consent false. doNotSell true gives AppLovin doNotSell
        // true, IronSource do_not_sell "true" and Vungle's CCPA status OPTED_OUT. The child tag
        // gives the AdMob TRUE tag and AppLovin's age restriction, and muting sets
        // MobileAds.muted.
        assertEquals(listOf(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, true, "0", "0", false, true, true,
                false, "true", false, false, false, Vungle.Consent.OPTED_OUT, Vungle.Consent.OPTED_OUT),
            privacyState())

        // No flush or advance comes before the check, so every change must already have reached
        // the SDKs by the time the setters return.
        CAS.settings.apply { consent = true; doNotSell = false; isTaggedForChildren = false; mutedAdSounds = false }
        assertEquals(listOf(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE, false, "1", "1", true, false,
                false, true, "false", true, true, true, Vungle.Consent.OPTED_IN, Vungle.Consent.OPTED_IN),
            privacyState())

        // getPreferences(0) opens the activity's private preferences. doNotSell true must be
        // stored there as gad_rdp = 1, and setting it to null must remove the key rather than
        // write 0.
        val preferences = activity.getPreferences(0)
        CAS.settings.doNotSell = true
        assertEquals(1, preferences.getInt("gad_rdp", 0))
        CAS.settings.doNotSell = null
        assertFalse(preferences.contains("gad_rdp"))
    }

    @Test
    fun adMobRequestExtrasFollowConsentAndDoNotSell() {
        newActivity()
        val settings = CAS.settings
        // Both AdMob request builders must apply the same rules.
        for (request in listOf({ AdMobProvider.createAdRequest(settings) }, { AdMobProvider.createPublisherRequest(settings) })) {
            settings.consent = null
            settings.doNotSell = null
            // With consent and doNotSell unset, the AdMob extras bundle must exist and be empty.
            // The !! fails the test if it is missing.
            assertTrue(request().getNetworkExtrasBundle(AdMobAdapter::class.java)!!.isEmpty)
            settings.consent = false
            settings.doNotSell = true
            val extras = request().getNetworkExtrasBundle(AdMobAdapter::class.java)!!
            // Consent false gives npa as the string "1", and doNotSell true gives rdp as the int
            // 1. A getString of rdp or a getInt of npa would not find them.
            assertEquals("1", extras.getString("npa"))
            assertEquals(1, extras.getInt("rdp"))
        }
    }
}
