/*
 * Robolectric tests of the mediation manager's ad flow. Each test goes through start, which
 * initializes with a manager id and a demo flag, runs pending main-thread work and advances the
 * clock by 1500 ms so that network initialization and first loads settle. The tests then drive
 * shows, banners and the clock, and check callbacks, placed views and per-agent state such as
 * restUntil, wrongSize and loadedSizeIndex.
 */
package com.cleversolutions

import android.graphics.Point
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.MediationManagerImpl
import com.cleversolutions.internal.adapters.AdColonyProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private fun start(id: String?, demo: Boolean = true): MediationManagerImpl {
        val manager = CAS.initialize(newActivity(), id, 15, demo) as MediationManagerImpl
        flush()
        advance(1500)
        return manager
    }

    /**
     * Looks up the waterfall by enum ordinal; agent!! fails the test if a slot has no initialized
     * agent.
     */
    private fun MediationManagerImpl.agents(type: AdType) = waterfalls[type.ordinal].slots.map { it.agent!! }

    @Test
    fun interstitialAndRewardedShowReportAndLoadAgain() {
        val manager = start(null)
        for ((type, expected) in listOf(AdType.Interstitial to listOf("shown", "closed"),
                AdType.Rewarded to listOf("shown", "complete", "closed"))) {
            assertTrue(manager.isAdReady(type))
            val callback = RecordingCallback()
            manager.show(type, callback)
            flush()
            assertEquals(expected, callback.events)
            // The placement must reload within the same flush that delivered its close.
            assertTrue("$type loads again after its close", manager.isAdReady(type))
        }
    }

    @Test
    fun failingFirstPlacementPassesToTheNext() {
        // The "fallback" configuration gives two interstitial slots: the first fails to load and
        // the second loads.
        val manager = start("fallback", demo = false)
        val (admob, adManager) = manager.agents(AdType.Interstitial)
        assertFalse(admob.isAdCached())
        assertTrue(adManager.isAdCached())
    }

    @Test
    fun failedPlacementRestsBeforeItIsRequestedAgain() {
        val manager = start("nofill", demo = false)
        val admob = manager.agents(AdType.Interstitial).single()
        val rest = admob.restUntil
        assertTrue(rest > 0)
        // An unchanged restUntil after 5000 ms means no new request was made; after 6000 ms more,
        // a new failure has set a later restUntil.
        advance(5000)
        assertEquals("resting placement is not requested again", rest, admob.restUntil)
        advance(6000)
        assertTrue("requested again after its rest", admob.restUntil > rest)
    }

    @Test
    fun showWithNothingReadyReportsFailure() {
        val manager = start("no such manager")
        val callback = RecordingCallback()
        manager.show(AdType.Interstitial, callback)
        flush()
        assertEquals(listOf("failed: No ad ready"), callback.events)
    }

    @Test
    fun bannerIsPlacedRefreshedAndHidden() {
        val manager = start(null)
        CAS.settings.bannerRefreshInterval = 10
        val container = FrameLayout(CASWeakActivity.get())
        manager.showBanner(container, AdSize.BANNER)
        flush()
        assertEquals(1, container.childCount)
        val first = container.getChildAt(0)
        // At Robolectric's default density the params equal the size in dp, 320 by 50.
        assertEquals(320, first.layoutParams.width)
        assertEquals(50, first.layoutParams.height)

        // With a 10 s refresh interval, 10.5 s later a new view has replaced the first, and the
        // container still holds one child.
        advance(10_500)
        assertEquals(1, container.childCount)
        assertNotSame(first, container.getChildAt(0))

        manager.hideBanner()
        flush()
        assertEquals(0, container.childCount)
    }

    @Test
    fun repeatedShowBannerLeavesTheShownBannerInPlace() {
        val manager = start("net.Vungle")
        val container = FrameLayout(CASWeakActivity.get())
        manager.showBanner(container, AdSize.BANNER)
        flush()
        val shown = container.getChildAt(0)
        manager.showBanner(container, AdSize.BANNER)
        flush()
        assertEquals(1, container.childCount)
        assertSame(shown, container.getChildAt(0))
        // No "Show failed" log: a second showBanner with the same container and size keeps the
        // shown view.
        assertEquals(listOf<String>(), ShadowLog.getLogsForTag("CAS").map { it.msg }.filter { "Show failed" in it })
    }

    @Test
    fun shownBannerThatFailsIsHiddenForTheNext() {
        val manager = start(null)
        val container = FrameLayout(CASWeakActivity.get())
        manager.showBanner(container, AdSize.BANNER)
        flush()
        val failed = container.getChildAt(0)
        // Failing the cached agent while its view is shown must swap in another view rather than
        // leave the container empty.
        manager.agents(AdType.Banner).first { it.isAdCached() }.onAdFailedToLoad("expired")
        flush()
        assertEquals(1, container.childCount)
        assertNotSame(failed, container.getChildAt(0))
    }

    @Test
    fun sizeThatNoPlacementFitsIsPassedByUntilItChanges() {
        val manager = start("net.AppLovin")
        val agent = manager.agents(AdType.Banner).single() as MediationBannerAgent
        val container = FrameLayout(CASWeakActivity.get())
        manager.showBanner(container, AdSize(100, 30))
        flush()
        assertEquals(0, container.childCount)
        // 100 by 30 fits none of the agent's sizes, so it records wrongSize and nothing is placed;
        // after the size changes, LEADERBOARD loads at index 1.
        assertEquals(AdSize(100, 30), agent.wrongSize)

        manager.showBanner(container, AdSize.LEADERBOARD)
        flush()
        assertEquals(1, container.childCount)
        assertEquals(1, agent.loadedSizeIndex)
    }

    @Test
    fun closestSizeIsTheLargestThatFits() {
        newActivity()
        val agent = AdColonyProvider().initBanner(MediationInfo("AdColony", "AdColony", "{}", true))
        val candidates = arrayOf(Point(320, 50), Point(728, 90), Point(300, 250), Point(160, 600))
        agent.size = AdSize.MEDIUM_RECTANGLE
        // The candidates are 0 320x50, 1 728x90, 2 300x250 and 3 160x600. For 300x250 the largest
        // that fits is index 2. For 728x100 only 320x50 and 728x90 fit and 728x90 is larger,
        // giving 1. For 100x100 nothing fits, giving -1 and setting wrongSize.
        assertEquals(2, agent.findClosestSize(*candidates))
        assertEquals(AdSize(300, 250), agent.loadedSize)
        agent.size = AdSize(728, 100)
        assertEquals(1, agent.findClosestSize(*candidates))
        agent.size = AdSize(100, 100)
        assertEquals(-1, agent.findClosestSize(*candidates))
        assertEquals(AdSize(100, 100), agent.wrongSize)
    }
}
