/*
 * Construction posts start to the worker, which reads the asset configuration, groups placements
 * by network, fills the waterfalls of the enabled ad types, makes a provider and a wrapper for
 * each network and initializes the early networks first. Each network's answer comes back through
 * onNetworkResult, which creates that network's agents on success and, once every provider has
 * answered, reports the overall result to the listener on the main thread. The public show and
 * banner methods only pass calls on to the waterfall of the type.
 */
package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.adapters.MediationProviderFactory
import org.json.JSONObject

/**
 * The manager of one ID: reads its configuration from the asset `mediation/<managerID>.json`,
 * initializes each network named there and keeps a waterfall of agents for each ad type.
 * Its state changes on the worker thread of [CASHandler].
 */
internal class MediationManagerImpl(
    private val context: Context,
    override val managerID: String,
    private val enabledAdTypes: Int,
    private val settings: AdsSettingsImpl,
    private val demoAdMode: Boolean,
    private val listener: OnInitializationListener?
) : MediationManager {

    /** The provider of each network of the configuration, by network name. */
    val providers = LinkedHashMap<String, MediationProvider>()
    /**
     * Indexed by ordinal, so waterfalls[type.ordinal] is the waterfall of that type.
     */
    internal val waterfalls = AdType.values().map { AdWaterfall(it, settings) }
    /**
     * Holds every placement of the configuration, even of disabled types, so providers still
     * prepare their settings.
     */
    private val placements = LinkedHashMap<String, MutableList<Pair<AdType, MediationInfo>>>()
    /**
     * Networks that have answered at least once; finishing waits until its size equals the number
     * of providers.
     */
    private val answered = HashSet<String>()
    /**
     * Networks whose agents exist, so a repeated success does not create them twice.
     */
    private val withAgents = HashSet<String>()
    private var anySuccess = false
    private var lastError: String? = null

    init {
        CASHandler.post { start() }
    }

    private fun start() {
        val config = try {
            context.assets.open("mediation/$managerID.json").bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            // A missing or malformed asset ends initialization as a failure, and the listener
            // still hears it.
            return finish(false, "No configuration for manager $managerID: $e")
        }
        for (type in AdType.values()) {
            val list = config.optJSONArray(KEYS[type.ordinal]) ?: continue
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                val net = item.getString("net")
                // The label falls back to the network name, and missing settings become an empty
                // JSON object.
                val info = MediationInfo(net, item.optString("label", net),
                    item.optJSONObject("settings")?.toString() ?: "{}", demoAdMode)
                placements.getOrPut(net) { ArrayList() }.add(type to info)
                // Example: enabledAdTypes 5 has bits 1 and 4, so banner and rewarded slots are
                // added, while interstitial placements are only prepared.
                if (enabledAdTypes and type.flag != 0) waterfalls[type.ordinal].slots.add(AdWaterfall.Slot(info))
            }
        }
        val started = ArrayList<Pair<MediationWrapper, MediationProvider>>()
        for ((net, list) in placements) {
            val provider = MediationProviderFactory.createProvider(net)
            if (provider == null) {
                Log.w("CAS", "[$net] Adapter not found, skipped")
                continue
            }
            providers[net] = provider
            val wrapper = MediationWrapper(net, settings, demoAdMode, ::onNetworkResult)
            started.add(wrapper to provider)
            try {
                list.forEach { provider.prepareSettings(it.second, wrapper) }
            } catch (e: Throwable) {
                // The failure is posted ahead of initNetwork's task, so the network counts as
                // answered and is never initialized.
                wrapper.onInitialized(false, e.toString())
            }
        }
        if (started.isEmpty()) return finish(false, "No network of manager $managerID found")
        // Sorting by a Boolean descending puts early networks first; the sort is stable, so
        // otherwise the configuration order holds.
        for ((wrapper, provider) in started.sortedByDescending { it.second.isEarlyInit() })
            initNetwork(wrapper, provider)
    }

    private fun initNetwork(wrapper: MediationWrapper, provider: MediationProvider) {
        CASHandler.post {
            if (wrapper.net in answered) return@post
            if (wrapper.net in InitHold.heldNetworks()) {
                // A held network is checked again every 200 ms until it leaves InitHold.
                CASHandler.post(HOLD_CHECK_MS) { initNetwork(wrapper, provider) }
                return@post
            }
            try {
                provider.initMain(wrapper)
            } catch (e: Throwable) {
                wrapper.onInitialized(false, e.toString())
            }
        }
    }

    private fun onNetworkResult(wrapper: MediationWrapper, success: Boolean, error: String?) {
        CASHandler.post {
            val net = wrapper.net
            if (success) {
                if (withAgents.add(net)) createAgents(net)
            } else {
                lastError = error
                Log.w("CAS", "[$net] Initialization failed: $error")
            }
            if (answered.add(net)) {
                anySuccess = anySuccess || success
                // Example: three providers where the first fails with A, the second with B and the
                // third succeeds give finish(true, null); if all three fail, B is reported.
                if (answered.size == providers.size) finish(anySuccess, if (anySuccess) null else lastError)
            }
        }
    }

    private fun createAgents(net: String) {
        val provider = providers.getValue(net)
        for (waterfall in waterfalls) {
            for (slot in waterfall.slots) {
                if (slot.info.net != net) continue
                try {
                    // An init method that throws skips only this slot; its agent stays null, and
                    // the waterfall ignores it.
                    slot.agent = when (waterfall.type) {
                        AdType.Banner -> provider.initBanner(slot.info)
                        AdType.Interstitial -> provider.initInterstitial(slot.info)
                        AdType.Rewarded -> provider.initRewarded(slot.info)
                    }.also {
                        it.label = slot.info.label
                        it.waterfall = waterfall
                    }
                } catch (e: Throwable) {
                    Log.w("CAS", "[${slot.info.label}] ${waterfall.type} placement skipped: $e")
                }
            }
            // Runs for every waterfall, even one with no slots of this network, which then just
            // makes a load pass.
            waterfall.onAgentsAdded(net)
        }
    }

    private fun finish(success: Boolean, error: String?) {
        CASLogger.d { "Manager $managerID initialized: $success ${error ?: ""}" }
        CASHandler.main { listener?.onInitialization(success, error) }
    }

    override fun isAdReady(type: AdType): Boolean = waterfalls[type.ordinal].readyAgent() != null

    override fun show(type: AdType, callback: AdCallback?) {
        // Passing Banner here throws IllegalArgumentException.
        require(type != AdType.Banner) { "Banners are shown by showBanner" }
        waterfalls[type.ordinal].show(callback)
    }

    override fun showBanner(container: ViewGroup, size: AdSize) {
        waterfalls[AdType.Banner.ordinal].showBanner(container, size)
    }

    override fun hideBanner() {
        waterfalls[AdType.Banner.ordinal].hideBanner()
    }

    private companion object {
        val KEYS = arrayOf("banner", "inter", "reward")
        const val HOLD_CHECK_MS = 200L
    }
}
