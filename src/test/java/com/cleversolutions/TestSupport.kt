/*
 * Shared helpers for the Robolectric tests. They drive the main looper together with CAS's own
 * handler thread, move the paused clock, complete in-house web page loads and reset the global CAS
 * state. flush is the base the others repeat, so that work either thread posts to the other is run
 * before a test looks at results.
 */
package com.cleversolutions

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.TargetAdManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Runs the worker thread and the main looper until neither has work left that is due. */
fun flush() {
    val main = shadowOf(Looper.getMainLooper())
    var quiet = 0
    // Each round idles the main looper, then waits for a marker posted through CASHandler, which
    // runs only after the tasks queued ahead of it. While waiting it idles main every 5 ms, so a
    // handler task that waits on main can go on. The loop returns once main has ended three rounds
    // in a row idle, or after 200 rounds.
    for (round in 0 until 200) {
        main.idle()
        val done = CountDownLatch(1)
        CASHandler.post { done.countDown() }
        while (!done.await(5, TimeUnit.MILLISECONDS)) main.idle()
        quiet = if (main.isIdle) quiet + 1 else 0
        if (quiet == 3) return
    }
}

/** Moves the clock on by the milliseconds, running what falls due on both threads. */
fun advance(ms: Long) {
    // Steps are a twentieth of the span but at least 100 ms: advance(5000) moves in 250 ms steps
    // and advance(1500) in 100 ms steps. A flush follows each step, so delayed posts that schedule
    // further delayed posts fall due in order.
    val step = maxOf(100L, ms / 20)
    var left = ms
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(step, left)))
        left -= step
        flush()
    }
}

/** Plays the web engine, which Robolectric lacks: each in-house page being loaded finishes. */
fun finishPages() {
    flush()
    val contents = TargetAdManager.instance.contents
    // The values are copied under the map's own lock, and the loop runs over the copy, so page
    // callbacks can change the map without breaking the iteration.
    for (content in synchronized(contents) { contents.values.toList() }) {
        // Contents whose cache 8 holds no WebView are skipped. For the rest, the page finish is
        // reported with the URL the view last loaded.
        val web = content.cacheStore()!!.getCache(8)!![content] as? WebView ?: continue
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
    }
    flush()
}

/** A new activity, with the settings and the last manager of earlier tests cleared. */
fun newActivity(): Activity {
    // Clears CAS's private static manager field by reflection, so no manager from an earlier test
    // stays in CAS.
    CAS::class.java.getDeclaredField("manager").apply { isAccessible = true }.set(null, null)
    // Removes the change listeners that earlier managers registered, so later settings changes
    // reach only the current one.
    CAS.settings.optionChangedEvent.clear()
    CAS.settings.apply {
        debugMode = false; mutedAdSounds = false; consent = null; doNotSell = null
        isTaggedForChildren = null; bannerRefreshInterval = 30
    }
    return Robolectric.buildActivity(Activity::class.java).setup().get()
}

/** Writes down each event of a shown ad. */
class RecordingCallback : AdCallback {
    val events = ArrayList<String>()
    override fun onShown() { events.add("shown") }
    override fun onShowFailed(message: String) { events.add("failed: $message") }
    override fun onClicked() { events.add("clicked") }
    override fun onComplete() { events.add("complete") }
    override fun onClosed() { events.add("closed") }
}
