// Stand-in for the Unity Ads SDK's metadata: committed values are kept in `committed`.
package com.unity3d.ads.metadata

import android.content.Context

class MetaData(context: Context) {
    private val values = HashMap<String, Any>()

    fun set(key: String, value: Any) {
        values[key] = value
    }

    fun commit() {
        committed.putAll(values)
    }

    companion object {
        /** Every value committed so far, by key. */
        @JvmStatic
        val committed = HashMap<String, Any>()
    }
}
