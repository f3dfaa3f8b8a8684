/*
 * Banner form of the agent: it matches the requested size against the sizes its network offers,
 * keeps the chosen size for laying out its view, and moves that view into and out of the container
 * the waterfall assigns. View changes are posted to the main thread. A size that fits no candidate
 * is recorded, so the waterfall skips this agent until the requested size changes.
 */
package com.cleversolutions.ads.mediation

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CASHandler

/**
 * A banner placement: its view goes into the manager's banner container while shown.
 *
 * @param isRefreshable the start value of [isRefreshable].
 * @param failureRest seconds of rest after a failed load that names no delay.
 */
abstract class MediationBannerAgent @JvmOverloads constructor(
    var isRefreshable: Boolean = true,
    failureRest: Int = DEFAULT_REST.toInt()
) : MediationAgent() {

    /**
     * Replaces the inherited default, so a failed load that names no delay rests failureRest
     * seconds.
     */
    init {
        defaultRest = failureRest.toFloat()
    }

    /** The size the app asked for. */
    var size: AdSize = AdSize.BANNER

    /** The size of the loaded or loading ad. */
    var loadedSize: AdSize = AdSize.BANNER

    /** The index of [loadedSize] among the candidates of [findClosestSize], -1 before. */
    var loadedSizeIndex = -1

    /** Set by a network whose ad pays more than a refresh would. */
    var isOverpriced = false

    /** The size that fitted no candidate; the manager passes the agent by while it is [size]. */
    @Volatile
    internal var wrongSize: AdSize? = null
    /**
     * Set by the waterfall before each show; attachView does nothing while it is null.
     */
    internal var container: ViewGroup? = null

    /** The view of the ad, null while none is loaded. */
    abstract fun getView(): View?

    /** Subclasses call it once they have started their load. */
    override fun requestAd() {}

    override fun showAd() = attachView()

    open fun hideAd() = detachView()

    /** Puts the view into the banner container, on the main thread. */
    fun attachView() {
        val view = getView() ?: return
        val container = container ?: return
        // Captured before posting, so the layout uses the size from the time of the call.
        val adSize = loadedSize
        CASHandler.main {
            // A view can have only one parent, so it leaves any old parent first; a view already
            // in this container is left alone.
            if (view.parent !== container) {
                (view.parent as? ViewGroup)?.removeView(view)
                container.addView(view, ViewGroup.LayoutParams(
                    adSize.widthPixels(view.context), adSize.heightPixels(view.context)))
            }
        }
    }

    /** Takes the view out of its parent, on the main thread. */
    fun detachView() {
        val view = getView() ?: return
        CASHandler.main { (view.parent as? ViewGroup)?.removeView(view) }
    }

    /**
     * Picks the largest candidate that fits into [size], sets [loadedSize] and [loadedSizeIndex]
     * and returns its index; with none it reports [onAdWrongSize] and returns -1.
     */
    fun findClosestSize(vararg sizes: Point): Int {
        var best = -1
        // Keeps the fitting candidate with the largest area, and the earlier one on ties. For a
        // 728x90 request, 300x250 is too tall and 728x90 (65520) beats 320x50 (16000), so the
        // result is 1.
        sizes.forEachIndexed { i, p ->
            if (p.x <= size.width && p.y <= size.height &&
                (best < 0 || p.x * p.y > sizes[best].x * sizes[best].y)) best = i
        }
        if (best < 0) {
            onAdWrongSize()
        } else {
            loadedSize = AdSize(sizes[best].x, sizes[best].y)
            loadedSizeIndex = best
        }
        return best
    }

    /** [findClosestSize] over 320x50, 728x90 and 300x250; false when none fits. */
    fun validateSize(): Boolean =
        findClosestSize(Point(320, 50), Point(728, 90), Point(300, 250)) >= 0

    /** No ad of this network fits [size]. */
    fun onAdWrongSize() {
        // The waterfall skips this agent while its requested size equals this value.
        wrongSize = size
        isLoading = false
        log("Wrong size $size")
        waterfall?.onFailed(this)
    }

    /** Calls [onDestroyMainThread] with the target on the main thread. */
    fun destroyMainThread(target: Any?) {
        if (target != null) CASHandler.main { onDestroyMainThread(target) }
    }

    /** Releases a view or ad object of this agent; the base takes a view out of its parent. */
    open fun onDestroyMainThread(target: Any) {
        (target as? View)?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    /** Called when the shown banner is refreshed; returns the seconds to the next refresh. */
    open fun onRefreshed(): Float = adSettings.bannerRefreshInterval.toFloat()
}
