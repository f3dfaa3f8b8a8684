/*
 * Drives the placements of one ad type. A load pass requests at most one agent at a time and skips
 * agents that are resting or that rejected the current banner size; when all of them rest, it
 * posts a retry for the earliest end of a rest. Agents report back through onLoaded, onFailed,
 * onClosed and onShowFailed, which post a new pass to the worker. For banners it also keeps the
 * container, the requested size, the shown agent and a refresh timer whose rounds cancel stale
 * timers.
 */
package com.cleversolutions.internal

import android.os.SystemClock
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler

/**
 * The placements of one ad type in configuration order. One is requested at a time: the first
 * that is not loaded, loading or resting; a failure passes to the next. The state changes on the
 * worker thread; shows and callbacks run on the main thread.
 */
internal class AdWaterfall(val type: AdType, private val settings: AdsSettings) {

    /** A placement and its agent, made once its network has initialized. */
    class Slot(val info: MediationInfo) {
        @Volatile
        var agent: MediationAgent? = null
    }

    /**
     * Filled by the manager in configuration order; an agent stays null until its network
     * initializes, or for good if creating it failed.
     */
    val slots = ArrayList<Slot>()
    private var callback: AdCallback? = null
    private var container: ViewGroup? = null
    private var size = AdSize.BANNER
    private var bannerVisible = false
    private var shownBanner: MediationBannerAgent? = null
    /**
     * Raised by each new timer and by hiding; a timer acts only while its round is current.
     */
    private var refreshRound = 0
    /**
     * The time a retry pass is already posted for, so that duplicates are not posted.
     */
    private var wakeAt = 0L

    private val agents: List<MediationAgent>
        get() = slots.mapNotNull { it.agent }

    /**
     * Called after a network's agents are created: banner agents take the current size, eager
     * placements are requested at once, and then a normal pass runs.
     */
    fun onAgentsAdded(net: String) {
        for (slot in slots) {
            val agent = slot.agent ?: continue
            if (slot.info.net != net) continue
            if (agent is MediationBannerAgent) agent.size = size
            // Loading mode 3 or more: requested as soon as its network is initialized.
            if (slot.info.loadingMode >= 3) request(agent)
        }
        load()
    }

    /** Requests the first placement that is not loaded, loading, resting or of a wrong size. */
    private fun load() {
        // Banners are requested only while they are visible.
        if (type == AdType.Banner && !bannerVisible) return
        val agents = agents
        // While any agent is loading or holds an ad, nothing new is requested; for banners the
        // pass tries to show the loaded ad instead.
        if (agents.any { it.isLoading || it.isAdCached() }) return showBanner()
        val now = SystemClock.elapsedRealtime()
        val next = agents.firstOrNull { it.restUntil <= now && !isWrongSize(it) }
        if (next != null) return request(next)
        val wake = agents.filter { it.restUntil > now }.minOfOrNull { it.restUntil } ?: return
        // Example: now 1000, with rests ending at 3000 and 5000, gives wake 3000, so a pass is
        // posted 2000 ms later unless one is already due by then.
        if (wakeAt in (now + 1)..wake) return
        wakeAt = wake
        CASHandler.post(wake - now) { load() }
    }

    private fun isWrongSize(agent: MediationAgent) =
        agent is MediationBannerAgent && agent.wrongSize == size

    private fun request(agent: MediationAgent) {
        if (agent.isLoading || agent.isAdCached() || isWrongSize(agent)) return
        agent.isLoading = true
        try {
            agent.requestAd()
        } catch (e: Throwable) {
            // A request that throws counts as a failed load with the default rest.
            agent.onAdFailedToLoad(e.toString())
        }
    }

    fun onLoaded(agent: MediationAgent) = CASHandler.post { load() }

    fun onFailed(agent: MediationAgent) = CASHandler.post {
        // A failing banner on screen is also removed, so the next loaded one can take its place.
        if (agent === shownBanner) {
            hide(agent as MediationBannerAgent)
            shownBanner = null
        }
        load()
    }

    fun onClosed(agent: MediationAgent) {
        // Banner closes neither dispose the ad nor reload.
        if (type == AdType.Banner) return
        tell { onClosed() }
        CASHandler.post {
            agent.disposeAd()
            load()
        }
    }

    fun onShowFailed(agent: MediationAgent, message: String) {
        tell { onShowFailed(message) }
        onFailed(agent)
    }

    fun tell(event: AdCallback.() -> Unit) {
        CASHandler.main { callback?.event() }
    }

    /** The first loaded placement that can be shown now. */
    fun readyAgent(): MediationAgent? = agents.firstOrNull { it.isAdCached() && it.isAdReady }

    fun show(callback: AdCallback?) = CASHandler.main {
        val agent = readyAgent()
        if (agent == null) {
            callback?.onShowFailed("No ad ready")
            return@main
        }
        // Set only once an agent is found, so a failed show keeps the previous callback.
        this.callback = callback
        try {
            agent.showAd()
        } catch (e: Throwable) {
            agent.showFailed(e.toString(), 0L)
        }
    }

    fun showBanner(container: ViewGroup, size: AdSize) = CASHandler.post {
        // True on the first call and whenever a different container is passed.
        val moved = container !== this.container
        this.container = container
        // A new size drops the shown banner and every loaded ad, since they were chosen for the
        // old size.
        if (size != this.size) {
            this.size = size
            shownBanner?.let { hide(it) }
            shownBanner = null
            for (agent in agents) {
                (agent as MediationBannerAgent).size = size
                if (agent.isAdCached()) agent.disposeAd()
            }
        }
        bannerVisible = true
        // A shown banner moves into a new container; in the same one it stays as it is.
        if (moved) shownBanner?.let { hide(it); show(it) }
        // Restarting the timer cancels the earlier rounds.
        scheduleRefresh(settings.bannerRefreshInterval.toFloat())
        load()
    }

    fun hideBanner() = CASHandler.post {
        bannerVisible = false
        refreshRound++
        shownBanner?.let { hide(it) }
        shownBanner = null
    }

    /** Shows the first loaded banner while banners are visible and none is shown. */
    private fun showBanner() {
        if (!bannerVisible || shownBanner != null) return
        val agent = agents.firstOrNull { it.isAdCached() } as? MediationBannerAgent ?: return
        shownBanner = agent
        show(agent)
    }

    private fun show(agent: MediationBannerAgent) {
        agent.container = container
        CASHandler.main {
            try {
                agent.showAd()
            } catch (e: Throwable) {
                agent.showFailed(e.toString(), 0L)
            }
        }
    }

    private fun hide(agent: MediationBannerAgent) = CASHandler.main { agent.hideAd() }

    private fun scheduleRefresh(seconds: Float) {
        val round = ++refreshRound
        CASHandler.post((seconds * 1000).toLong()) { if (round == refreshRound) refresh() }
    }

    /** Replaces a shown refreshable banner by the next load of the waterfall. */
    private fun refresh() {
        val agent = shownBanner
        // Without a refreshable banner on screen, the timer just restarts at the global interval.
        if (agent == null || !agent.isRefreshable)
            return scheduleRefresh(settings.bannerRefreshInterval.toFloat())
        val next = agent.onRefreshed()
        shownBanner = null
        hide(agent)
        agent.disposeAd()
        scheduleRefresh(next)
        load()
    }
}
