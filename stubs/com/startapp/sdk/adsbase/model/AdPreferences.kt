// Stand-in for the StartApp SDK's ad preferences: it keeps what the adapter sets.
package com.startapp.sdk.adsbase.model

class AdPreferences {
    var isVideoMuted = false
        private set
    var minCpm = 0.0
        private set
    var adTag: String? = null
        private set

    fun muteVideo() {
        isVideoMuted = true
    }

    fun setMinCpm(cpm: Double) {
        minCpm = cpm
    }

    fun setAdTag(tag: String) {
        adTag = tag
    }
}
