// Stand-in for the Unity Ads SDK (com.unity3d.ads): only the members that the Unity Ads adapter
// calls. Initialize with a game id makes it initialized; before that a load reports
// NOT_INITIALIZED. After it, a load for a non-empty placement becomes ready and one for an empty
// placement changes to NO_FILL; a show starts and finishes COMPLETED. Events come on the main
// thread to every added listener. No network calls.
package com.unity3d.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.unity3d.ads.mediation.IUnityAdsExtendedListener

object UnityAds {
    enum class FinishState { ERROR, SKIPPED, COMPLETED }

    enum class PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    enum class UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED, FILE_IO_ERROR, DEVICE_ID_ERROR, SHOW_ERROR, INTERNAL_ERROR
    }

    private val main = Handler(Looper.getMainLooper())
    private val listeners = LinkedHashSet<IUnityAdsExtendedListener>()
    private val ready = HashSet<String>()
    private var initialized = false
    var gameId = ""
        private set
    var testMode = false
        private set
    var debugMode = false
        private set

    /**
     * Always true here, whereas the Unity Ads SDK checks the device's Android version.
     */
    @JvmStatic
    fun isSupported() = true

    @JvmStatic
    fun isInitialized() = initialized

    /**
     * Initialized at once here, whatever enablePerPlacementLoad says. The Unity Ads SDK
     * initializes in the background, so isInitialized turns true only later.
     */
    @JvmStatic
    fun initialize(activity: Activity, gameId: String, testMode: Boolean, enablePerPlacementLoad: Boolean) {
        if (gameId.isEmpty()) return
        this.gameId = gameId
        this.testMode = testMode
        initialized = true
    }

    @JvmStatic
    fun addListener(listener: IUnityAdsExtendedListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun setDebugMode(enabled: Boolean) {
        debugMode = enabled
    }

    private fun tell(event: IUnityAdsExtendedListener.() -> Unit) {
        main.post { listeners.toList().forEach { it.event() } }
    }

    @JvmStatic
    fun load(placementId: String) {
        when {
            !initialized -> tell { onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not initialized") }
            placementId.isEmpty() -> tell {
                onUnityAdsPlacementStateChanged(placementId, PlacementState.WAITING, PlacementState.NO_FILL)
            }
            else -> {
                ready.add(placementId)
                tell {
                    onUnityAdsPlacementStateChanged(placementId, PlacementState.WAITING, PlacementState.READY)
                    onUnityAdsReady(placementId)
                }
            }
        }
    }

    @JvmStatic
    fun isReady(placementId: String) = placementId in ready

    @JvmStatic
    fun show(activity: Activity, placementId: String) {
        if (!ready.remove(placementId))
            return tell { onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement $placementId is not ready") }
        tell {
            onUnityAdsStart(placementId)
            onUnityAdsFinish(placementId, FinishState.COMPLETED)
        }
    }
}
