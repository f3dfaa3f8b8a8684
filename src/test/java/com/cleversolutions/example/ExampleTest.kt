/*
 * Runs ExampleActivity under Robolectric for five seconds of clock. It checks that the banner was
 * placed and that the example's callbacks were logged in the expected order.
 */
package com.cleversolutions.example

import com.cleversolutions.advance
import com.cleversolutions.newActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Runs the example app; `mvn -B test -Dtest=ExampleTest` prints its log. */
@RunWith(RobolectricTestRunner::class)
class ExampleTest {
    @Test
    fun exampleShowsEachFormat() {
        // Copies all log output to standard out, which is what makes the test print the example's
        // log.
        ShadowLog.stream = System.out
        newActivity()
        val example = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        advance(5000)
        // The content view's first child is the container set in onCreate. One child in it means
        // the banner view was attached.
        val banner = (example.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup)
        assertEquals(1, banner.childCount)
        assertEquals(listOf("Initialized: true null", "Interstitial: shown", "Interstitial: closed",
            "Rewarded: shown", "Rewarded: complete", "Rewarded: closed"),
            ShadowLog.getLogsForTag(ExampleActivity.TAG).map { it.msg })
    }
}
