// Stand-in for the SuperAwesome SDK (tv.superawesome.sdk.publisher): only the members that the
// SuperAwesome adapter calls. A load for a placement id above 0 is loaded, for any other it is
// empty; a play is shown, (video) ended and closed. Events come on the main thread to the
// listener with the placement id. It keeps the test mode handed to it. No network calls.
package tv.superawesome.sdk.publisher

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

internal val mainHandler = Handler(Looper.getMainLooper())

enum class SAEvent { adLoaded, adAlreadyLoaded, adEmpty, adFailedToLoad, adFailedToShow, adShown, adClicked, adEnded, adClosed }

interface SAInterface {
    fun onEvent(id: Int, event: SAEvent?)
}

object AwesomeAds {
    var isInitialized = false
        private set
    var isLoggingEnabled = false
        private set

    @JvmStatic
    fun init(application: Application, loggingEnabled: Boolean) {
        isInitialized = true
        isLoggingEnabled = loggingEnabled
    }
}

object SAVersion {
    @JvmStatic
    fun getSDKVersion(pluginName: String?) = "7.2.14"
}

/** The fullscreen ads of one format, by placement id. */
open class SAFullscreenAds internal constructor(private val endsAsVideo: Boolean) {
    private var listener: SAInterface? = null
    private val loaded = HashSet<Int>()
    var isTestMode = false
        private set

    fun enableTestMode() {
        isTestMode = true
    }

    fun setListener(listener: SAInterface) {
        this.listener = listener
    }

    fun hasAdAvailable(placementId: Int) = placementId in loaded

    fun load(placementId: Int, context: Context) {
        mainHandler.post {
            val event = when {
                placementId < 1 -> SAEvent.adEmpty
                !loaded.add(placementId) -> SAEvent.adAlreadyLoaded
                else -> SAEvent.adLoaded
            }
            listener?.onEvent(placementId, event)
        }
    }

    /**
     * No activity is started and the context is ignored, while the SDK opens a fullscreen screen
     * for the ad.
     */
    fun play(placementId: Int, context: Context) {
        val ready = loaded.remove(placementId)
        mainHandler.post {
            val listener = listener ?: return@post
            if (!ready) return@post listener.onEvent(placementId, SAEvent.adFailedToShow)
            listener.onEvent(placementId, SAEvent.adShown)
            if (endsAsVideo) listener.onEvent(placementId, SAEvent.adEnded)
            listener.onEvent(placementId, SAEvent.adClosed)
        }
    }
}

object SAInterstitialAd : SAFullscreenAds(false)

object SAVideoAd : SAFullscreenAds(true) {
    var closeButton = true
        private set

    fun setCloseButton(enabled: Boolean) {
        closeButton = enabled
    }
}

class SABannerAd(context: Context) : View(context) {
    private var listener: SAInterface? = null
    private var placementId = 0
    private var available = false
    var isTestMode = false
        private set
    var isPlaying = false
        private set

    fun setListener(listener: SAInterface) {
        this.listener = listener
    }

    fun setTestMode(enabled: Boolean) {
        isTestMode = enabled
    }

    fun setColorTransparent() {
        setBackgroundColor(0)
    }

    fun load(placementId: Int) {
        this.placementId = placementId
        mainHandler.post {
            available = placementId > 0
            listener?.onEvent(placementId, if (available) SAEvent.adLoaded else SAEvent.adEmpty)
        }
    }

    fun hasAdAvailable() = available

    /**
     * Only a flag is set and shown is reported, even if nothing loaded; the SDK renders the ad
     * into this view.
     */
    fun play(context: Context) {
        isPlaying = true
        mainHandler.post { listener?.onEvent(placementId, SAEvent.adShown) }
    }

    fun close() {
        isPlaying = false
        available = false
    }
}
