/*
 * Drives CAS from callbacks alone. onCreate only builds the container and starts initialization.
 * The initialization listener places the banner and schedules the interstitial two seconds later,
 * and the interstitial's close callback starts the rewarded show through the same helper. Every
 * event is logged under TAG, which is what ExampleTest reads back.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

/**
 * The host app's part: initializes in demo mode, places a banner, then shows an interstitial and,
 * once it is closed, a rewarded ad, logging each callback.
 */
class ExampleActivity : Activity() {
    private lateinit var manager: MediationManager
    private lateinit var bannerContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bannerContainer = FrameLayout(this)
        setContentView(bannerContainer)
        // The listener reads manager, which is assigned from initialize's return value, so it
        // relies on being called after initialize has returned.
        manager = CAS.initialize(this, null, 15, true) { success, error ->
            Log.i(TAG, "Initialized: $success $error")
            manager.showBanner(bannerContainer, AdSize.BANNER)
            // The delayed show runs on the main thread 2000 ms after initialization; ExampleTest's
            // five-second advance covers it.
            bannerContainer.postDelayed({ show(AdType.Interstitial) }, 2000)
        }
    }

    private fun show(type: AdType) {
        manager.show(type, object : AdCallback {
            override fun onShown() = log("shown")
            override fun onShowFailed(message: String) = log("show failed: $message")
            override fun onClicked() = log("clicked")
            override fun onComplete() = log("complete")
            override fun onClosed() {
                log("closed")
                // Only the interstitial's close chains on, so the sequence ends after a single
                // rewarded ad.
                if (type == AdType.Interstitial) show(AdType.Rewarded)
            }

            private fun log(event: String) {
                Log.i(TAG, "$type: $event")
            }
        })
    }

    companion object {
        const val TAG = "Example"
    }
}
