/*
 * Keeps a weak reference to the latest activity together with its application context, so users of
 * context fall back to the application context once the activity is collected, while get needs the
 * live activity.
 */
package com.cleversolutions.basement

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

/**
 * Holds the app's current activity without keeping it alive.
 */
class CASWeakActivity private constructor(activity: Activity) {
    private val activity = WeakReference(activity)
    /**
     * Taken at once, because it outlives the activity and can no longer be reached after the weak
     * reference clears.
     */
    private val appContext: Context = activity.applicationContext

    /** The activity while it lives, else the application context. */
    val context: Context
        get() = activity.get() ?: appContext

    companion object {
        /** The holder of the activity last set, null before the first. */
        @JvmStatic
        var instance: CASWeakActivity? = null
            private set

        @JvmStatic
        fun set(activity: Activity) {
            instance = CASWeakActivity(activity)
        }

        /** The current activity; throws when none is held any more. */
        @JvmStatic
        fun get(): Activity = instance?.activity?.get() ?: throw IllegalStateException("Activity lost")
    }
}
