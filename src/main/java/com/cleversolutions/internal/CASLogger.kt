/*
 * Debug logging; the message is computed only when debug mode is on.
 */
package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.android.CAS

/**
 * Debug logs of the mediation, written only while `CAS.settings.debugMode` is on.
 */
internal object CASLogger {
    inline fun d(message: () -> String) {
        if (CAS.settings.debugMode) Log.d("CAS", message())
    }
}
