/*
 * Checks how each network adapter turns its SDK's load and show errors into a failure message and
 * a rest period on the mediation agent. Most tests call an adapter's listener or provider callback
 * directly, with the bare Probe agent or an agent the provider builds. They then read back the
 * failure lines logged under the CAS tag. The Unity, Vungle and AdColony tests start a one-network
 * demo manager instead, so that the provider is initialized and the agent sits in a waterfall.
 * setUp resets the global CAS state through newActivity and turns on debug mode before every test.
 */
package com.cleversolutions

import android.os.SystemClock
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.MediationManagerImpl
import com.cleversolutions.internal.adapters.AdMobProvider
import com.cleversolutions.internal.adapters.AppLovinProvider
import com.cleversolutions.internal.adapters.IronSourceProvider
import com.cleversolutions.internal.adapters.StartAppProvider
import com.cleversolutions.internal.adapters.SuperAwesomeProvider
import com.cleversolutions.internal.adapters.UnityAdsMediation
import com.google.android.gms.ads.LoadAdError
import com.ironsource.mediationsdk.logger.IronSourceError
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.unity3d.ads.UnityAds
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.error.VungleException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import tv.superawesome.sdk.publisher.SAEvent

/** How each adapter maps its SDK's answers. */
@RunWith(RobolectricTestRunner::class)
class MappingsTest {
    /**
     * An agent with empty request and show. It is used where a test only needs something to
     * receive failures and no SDK stands behind it.
     */
    private class Probe : MediationAgent() {
        override val versionInfo = ""
        override fun requestAd() {}
        override fun showAd() {}
    }

    private lateinit var activity: android.app.Activity

    @Before
    fun setUp() {
        activity = newActivity()
        CAS.settings.debugMode = true
    }

    /** The message and the rest in seconds of each load failure that the actions cause, one by one. */
    private fun failures(agent: MediationAgent, vararg actions: () -> Unit): List<Pair<String, Long>> = actions.flatMap { action ->
        ShadowLog.clear()
        // Each action gets its own cleared log. An action that logs no failure therefore adds
        // nothing to the result, which is how the tests prove that an error for another instance
        // or placement is ignored.
        action()
        // Keeps the text after "Load failed: " and pairs it with the rest still left, in whole
        // seconds. Robolectric's clock does not move between the action and this read, so a rest
        // of 10 000 ms reads as exactly 10, and a rest that ends before the current time would
        // read as zero or less.
        ShadowLog.getLogsForTag("CAS").map { it.msg }.filter { "Load failed: " in it }
            .map { it.substringAfter("Load failed: ") to (agent.restUntil - SystemClock.elapsedRealtime()) / 1000 }
    }

    /**
     * Starts CAS in demo mode for the single network "net.<name>". It then drains both threads and
     * moves the clock 1.5 s, so the asynchronous initialization has run before a test touches the
     * providers and waterfalls.
     */
    private fun demo(net: String): MediationManagerImpl {
        val manager = CAS.initialize(activity, "net.$net", 15, true) as MediationManagerImpl
        flush()
        advance(1500)
        return manager
    }

    /**
     * single() throws unless the waterfall for the type has exactly one slot, and !! throws if
     * that slot has no agent yet, so a set-up that differs fails here instead of in an assertion.
     */
    private fun MediationManagerImpl.agent(type: AdType) = waterfalls[type.ordinal].slots.single().agent!!

    @Test
    fun adMobNamesNoFillByCode3() {
        val probe = Probe()
        val listener = AdMobProvider.AdMobListener(probe)
        // Code 3 becomes "No Fill" whatever message comes with it. Code 1 keeps the SDK's own
        // message, and a null error gives "Unknown error". All three rest 10 s.
        assertEquals(listOf("No Fill" to 10L, "Invalid request" to 10L, "Unknown error" to 10L), failures(probe,
            { listener.onAdFailedToLoad(LoadAdError(3, "No ad")) },
            { listener.onAdFailedToLoad(LoadAdError(1, "Invalid request")) },
            { listener.onAdFailedToLoad(null) }))
    }

    @Test
    fun appLovinCodesGiveTheirMessagesAndRests() {
        val probe = Probe()
        val provider = AppLovinProvider()
        val expected = mapOf(204 to ("No Fill" to 60L), -7 to ("Invalid Zone" to 120L),
            -102 to ("Fetch ad timeout" to 10L), -22 to ("SDK Disabled" to 120L), 5 to ("UNSPECIFIED_ERROR 5" to 10L))
        // The same provider and probe are reused for every code, and each code must yield exactly
        // one failure. No Fill rests 60 s, the zone and disabled-SDK codes rest 120 s, and the
        // unmapped code 5 is named with its number.
        for ((code, failure) in expected)
            assertEquals(listOf(failure), failures(probe, { provider.handleFailure(probe, code) }))
    }

    @Test
    fun ironSourceLoadErrorsByInstance() {
        val provider = IronSourceProvider()
        // The agent is bound to instance "7" through the inter_Id setting. The last action reports
        // instance "8" and must add nothing, so five failures are expected from six actions.
        val agent = provider.initInterstitial(MediationInfo("IronSource", "IronSource", """{"inter_Id": "7"}""", false))
        // Codes 509 and 520 are renamed whatever their message says, 527 rests 120 s, and 600 and
        // 1 pass their message through unchanged.
        assertEquals(listOf("No Fill" to 10L, "Capped" to 10L, "Bad" to 120L, "No Internet" to 10L, "Other" to 10L), failures(agent,
            *listOf(509 to "x", 600 to "Capped", 527 to "Bad", 520 to "y", 1 to "Other").map { (code, message) ->
                { provider.onInterstitialAdLoadFailed("7", IronSourceError(code, message)) } }.toTypedArray(),
            { provider.onInterstitialAdLoadFailed("8", IronSourceError(509, "other instance")) }))
    }

    @Test
    fun unityErrorsAndPlacementStates() {
        val manager = demo("Unity")
        val provider = manager.providers["Unity"] as UnityAdsMediation
        val inter = manager.agent(AdType.Interstitial)
        // One SDK-wide error yields two logged failures. Both are measured against the
        // interstitial agent's rest of 300 s.
        assertEquals(listOf("INVALID_ARGUMENT bad" to 300L, "INVALID_ARGUMENT bad" to 300L), failures(inter, {
            provider.onUnityAdsError(UnityAds.UnityAdsError.INVALID_ARGUMENT, "bad")
            flush()
        }))
        // Lets the 300 s rest run out before the next failure on the same agent is measured.
        advance(301_000)
        assertEquals(listOf("No Fill" to 10L), failures(inter, {
            // A placement-state change to NO_FILL for "video" reaches the interstitial agent as
            // "No Fill" with a 10 s rest, unlike the 300 s of an SDK error.
            provider.onUnityAdsPlacementStateChanged("video", UnityAds.PlacementState.WAITING, UnityAds.PlacementState.NO_FILL)
            flush()
        }))
        val rewarded = manager.agent(AdType.Rewarded)
        assertEquals(listOf("Disabled placement" to 300L), failures(rewarded, {
            // The same kind of change to DISABLED for "rewardedVideo" fails the rewarded agent
            // with a 300 s rest.
            provider.onUnityAdsPlacementStateChanged("rewardedVideo", UnityAds.PlacementState.WAITING, UnityAds.PlacementState.DISABLED)
            flush()
        }))
        // A placement that is not ready: the SDK's show error comes after an ERROR finish.
        val other = provider.initInterstitial(MediationInfo("Unity", "Unity", """{"inter_PlacementID": "other"}""", false))
        ShadowLog.clear()
        other.showAd()
        // The placement "other" was never loaded, so the ERROR finish must come out as a show
        // failure that carries the SDK's not-ready text.
        provider.onUnityAdsFinish("other", UnityAds.FinishState.ERROR)
        flush()
        assertEquals(listOf("[] Show failed: SHOW_ERROR Placement other is not ready"),
            ShadowLog.getLogsForTag("CAS").map { it.msg }.filter { "Show failed" in it })
    }

    @Test
    fun vungleCodeOneIsNoFillAndNineInitializesAgain() {
        val manager = demo("Vungle")
        // The interstitial agent is itself the Vungle load callback. Errors naming placement
        // "OTHER" are not its own, so the third action adds no failure.
        val agent = manager.agent(AdType.Interstitial) as LoadAdCallback
        assertEquals(listOf("No Fill" to 10L, "Broken" to 10L), failures(manager.agent(AdType.Interstitial),
            { agent.onError("INTERSECOND-0096367", VungleException(1, "none")) },
            { agent.onError("INTERSECOND-0096367", VungleException(2, "Broken")) },
            { agent.onError("OTHER", VungleException(2, "other placement")) }))
        // Code 9 is handled apart from other load errors: even for a foreign placement it ends in
        // an initialization failure that carries the exception's message, and this must be the
        // last CAS log line.
        agent.onError("OTHER", VungleException(9, "Not initialized"))
        flush()
        assertEquals("[Vungle] Initialization failed: Not initialized", ShadowLog.getLogsForTag("CAS").last().msg)
    }

    @Test
    fun adColonyRewardedPlacementNeedsARewardedZone() {
        // The zone is registered as not rewarded before the demo starts, so the adapter already
        // sees its type when it sets up the rewarded agent. AdColony.zones is a global object, so
        // the finally block clears it for later tests.
        AdColony.zones["ADCOLONY_REWARD_ZONE_ID"] = AdColonyZone("ADCOLONY_REWARD_ZONE_ID", false)
        try {
            val manager = demo("AdColony")
            assertFalse(manager.isAdReady(AdType.Rewarded))
            // The remaining milliseconds are divided as integers, so anything from 599 000 to 599
            // 999 reads as 599. This allows for clock time that demo() ran after the failure was
            // set.
            assertEquals(599L, (manager.agent(AdType.Rewarded).restUntil - SystemClock.elapsedRealtime()) / 1000)
        } finally {
            AdColony.zones.clear()
        }
    }

    @Test
    fun superAwesomeEventsReachTheAgentOfTheirPlacement() {
        val provider = SuperAwesomeProvider()
        // The agent is built from "{}". Events for 30473 must reach it and the one for 30479 must
        // not, so two failures come from three events.
        val agent = provider.initInterstitial(MediationInfo("SuperAwesome", "SuperAwesome", "{}", true))
        assertEquals(listOf("No Fill" to 10L, "Load failed" to 10L), failures(agent,
            { provider.onEvent(30473, SAEvent.adEmpty) },
            { provider.onEvent(30473, SAEvent.adFailedToLoad) },
            { provider.onEvent(30479, SAEvent.adEmpty) }))
    }

    @Test
    fun startAppNamesNoFillBy204() {
        val agent = StartAppProvider().initInterstitial(MediationInfo("StartApp", "StartApp", "{}", true))
        val ad = StartAppAd(activity)
        // StartApp reports a failure only through the ad's errorMessage. The same StartAppAd is
        // reused with a new message each time: the message with code 204 in it becomes "No Fill",
        // and "Timeout" passes through as written.
        assertEquals(listOf("No Fill" to 10L, "Timeout" to 10L), failures(agent,
            { (agent as AdEventListener).onFailedToReceiveAd(ad.apply { errorMessage = "Error 204: no fill" }) },
            { (agent as AdEventListener).onFailedToReceiveAd(ad.apply { errorMessage = "Timeout" }) }))
    }
}
