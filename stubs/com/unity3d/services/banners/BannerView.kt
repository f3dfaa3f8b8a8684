// Stand-in for the Unity Ads SDK's banners: a load for a non-empty placement is loaded, for an
// empty one it fails with NO_FILL, on the main thread. No network calls.
package com.unity3d.services.banners

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

enum class BannerErrorCode { UNKNOWN, NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL }

class BannerErrorInfo(val errorMessage: String, val errorCode: BannerErrorCode)

class UnityBannerSize(val width: Int, val height: Int)

class BannerView(activity: Activity, val placementId: String, val size: UnityBannerSize) : FrameLayout(activity) {
    var listener: IListener? = null
    var isDestroyed = false
        private set

    fun load() {
        Handler(Looper.getMainLooper()).post {
            if (isDestroyed) return@post
            if (placementId.isEmpty()) listener?.onBannerFailedToLoad(this, BannerErrorInfo("No fill", BannerErrorCode.NO_FILL))
            else listener?.onBannerLoaded(this)
        }
    }

    /**
     * Only a flag is set here; the SDK also tears down the banner's views.
     */
    fun destroy() {
        isDestroyed = true
    }

    interface IListener {
        fun onBannerLoaded(view: BannerView?)
        fun onBannerClick(view: BannerView?)
        fun onBannerFailedToLoad(view: BannerView?, info: BannerErrorInfo?)
        fun onBannerLeftApplication(view: BannerView?)
    }
}
