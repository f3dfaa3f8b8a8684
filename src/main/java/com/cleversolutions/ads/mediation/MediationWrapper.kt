/*
 * A network adapter uses this handle during initialization: it carries the network's name,
 * settings and demo flag, and each result reported through it reaches the manager together with
 * the wrapper itself, so the manager knows which network answered.
 */
package com.cleversolutions.ads.mediation

import android.util.Log
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.CASLogger

/**
 * One network in a mediation manager: what its provider reads and how it answers initialization.
 *
 * @param net the network name of the configuration.
 * @param onResult gets the answers of [onInitialized].
 */
class MediationWrapper internal constructor(
    val net: String,
    val settings: AdsSettings,
    val isDemoAdMode: Boolean,
    private val onResult: (wrapper: MediationWrapper, success: Boolean, error: String?) -> Unit
) {
    /** The app ID or key of the network; empty until a provider sets it. */
    var appID: String = ""

    /** Reports the result of the network's initialization. */
    fun onInitialized(success: Boolean, error: String? = null) {
        // Every call is passed on; the manager counts only the first answer of each network toward
        // finishing.
        onResult(this, success, error)
    }

    /**
     * For an SDK that gives no completion: the network counts as initialized after a short delay.
     */
    fun onInitializeDelayed() {
        // Posts success to the worker thread one second later.
        CASHandler.post(DELAY_MS) { onInitialized(true) }
    }

    fun log(message: String) {
        CASLogger.d { "[$net] $message" }
    }

    fun warning(message: String) {
        Log.w("CAS", "[$net] $message")
    }

    internal companion object {
        const val DELAY_MS = 1000L
    }
}
