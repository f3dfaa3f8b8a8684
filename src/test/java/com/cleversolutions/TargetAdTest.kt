/*
 * Tests the in-house PSVTarget network, whose fullscreen ads play as a web page in
 * PlayableAdActivity and whose banner is a WebView. Each test instance gets a fresh activity and a
 * one-network demo manager from its field initializers. The init block then drains the threads and
 * finishes page loads so that ads are ready. open() shows an ad and builds the screen from the
 * intent that the show started. The tests then tap its buttons and check the callbacks, the store
 * link, the cache, and the errors that loadContent raises on bad input.
 */
package com.cleversolutions

import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.targetad.R
import com.cleversolutions.targetad.TargetAdException
import com.cleversolutions.targetad.TargetAdKit
import com.cleversolutions.targetad.TargetAdManager
import com.cleversolutions.targetad.TargetAdProvider
import com.cleversolutions.targetad.TargetCache
import com.cleversolutions.targetad.TargetContent
import com.cleversolutions.targetad.views.PlayableAdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TargetAdTest {
    /**
     * Property initializers and init blocks run in the order written. newActivity therefore resets
     * CAS before initialize is called, and flush runs after both.
     */
    private val activity = newActivity()
    private val manager = CAS.initialize(activity, "net.PSVTarget", 15, true)

    init {
        flush()
        finishPages()
    }

    /** Shows the ad of the type and opens the screen that it starts. */
    private fun open(type: AdType, callback: RecordingCallback): PlayableAdActivity {
        assertTrue(manager.isAdReady(type))
        manager.show(type, callback)
        flush()
        // Under Robolectric the started intent is only recorded, so the test builds
        // PlayableAdActivity from it by hand.
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(PlayableAdActivity::class.java, intent).setup().get()
    }

    private fun PlayableAdActivity.tap(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun interstitialAndRewardedPlayInTheScreen() {
        for ((type, expected) in listOf(AdType.Interstitial to listOf("shown", "clicked", "closed"),
                AdType.Rewarded to listOf("shown", "clicked", "complete", "closed"))) {
            val callback = RecordingCallback()
            val screen = open(type, callback)
            val content = screen.currentContent()!!
            val root = screen.findViewById<android.view.ViewGroup>(R.id.RootLayout)!!
            val web = root.getChildAt(0)
            assertTrue(web is WebView)

            // The first tap on the install button only shows the controls and starts nothing. The
            // second tap opens the store page for the demo alias.
            screen.tap(R.id.InstallBtn)
            assertEquals(View.VISIBLE, screen.controlsLayout()!!.visibility)
            assertNull(shadowOf(screen).nextStartedActivity)
            screen.tap(R.id.InstallBtn)
            assertEquals("market://details?id=${TargetAdKit.DEMO_ALIAS}", shadowOf(screen).nextStartedActivity.dataString)

            screen.tap(R.id.CloseBtn)
            flush()
            assertTrue(screen.isFinishing)
            // After the close, the playable cache entry for this content must be another object
            // than the WebView just shown; a null entry also passes.
            assertNotSame("the shown page left the cache", web, content.cacheStore()!!.getCache(TargetCache.PLAYABLE)!![content])
            assertEquals(type.name, expected, callback.events)
        }
    }

    @Test
    fun loadContentNeedsAPlayableCacheWithAWebView() {
        val screen = open(AdType.Interstitial, RecordingCallback())
        val fresh = TargetContent(TargetAdKit("app", "", ""), AdType.Interstitial)
        // There are three bad inputs, each paired with text its TargetAdException must contain: no
        // cache, a cache of type 3 instead of playable, and the playable cache of a content that
        // was just created and holds no WebView.
        val cases = listOf(null to "target cache is NULL", TargetCache(3, fresh) to "not Playable type: Type 3",
            fresh.cacheStore()!!.getCache(TargetCache.PLAYABLE) to "have no WebView instance")
        for ((cache, message) in cases) {
            try {
                screen.loadContent(fresh, cache, 0, false)
                // fail runs only if loadContent returns normally. Its AssertionError is not a
                // TargetAdException, so the catch lets it through.
                fail(message)
            } catch (e: TargetAdException) {
                assertTrue(e.message, e.message!!.contains(message))
            }
        }
    }

    @Test
    fun bannerNeedsAnAliasAndShowsThePage() {
        try {
            TargetAdProvider().initBanner(MediationInfo("PSVTarget", "PSVTarget", "{}", false))
            fail("a banner without alias")
        } catch (e: Exception) {
            assertEquals("Empty settings", e.message)
        }
        val container = FrameLayout(activity)
        manager.showBanner(container, AdSize.BANNER)
        // The banner's page load must be finished by hand before the WebView's last loaded URL is
        // the demo page.
        finishPages()
        assertTrue(container.getChildAt(0) is WebView)
        assertEquals(TargetAdManager.DEMO_PAGE, shadowOf(container.getChildAt(0) as WebView).lastLoadedUrl)
    }
}
