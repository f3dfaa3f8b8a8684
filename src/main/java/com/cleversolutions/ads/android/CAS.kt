package com.cleversolutions.ads.android

import androidx.annotation.RequiresPermission
import android.app.Activity
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.CASLogger
import com.cleversolutions.internal.IntegrationValidationTask
import com.cleversolutions.internal.MediationManagerImpl

object CAS {
    /**
     * Global ads settings shared by all mediation managers.
     */
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    /**
     * The last initialized mediation manager or null before the first initialization.
     */
    @JvmStatic
    var manager: MediationManager? = null
        private set

    /**
     * Gets **CAS** SDK Version.
     */
    val SDKVersion: String
        @JvmStatic
        get() = "1.6.11"

    /**
     * Initializes the mediation manager.
     *
     * @param activity Current showed Activity used for a context.
     * @param managerID Application ID or Hash ID of **CAS** Dashboard manager.
     * Null or Empty value autodetect - returns Package name of application.
     * @param enabledAdTypes The ad types enabled in the app.
     * @param demoAdMode Determines whether the SDK can receive only tests ads.
     * @param listener Receives the initialization result.
     */
    @JvmStatic
    @JvmOverloads
    @RequiresPermission(
        allOf = [
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE"
        ]
    )
    fun initialize(
        activity: Activity,
        managerID: String?,
        enabledAdTypes: Int = 15,
        demoAdMode: Boolean = false,
        listener: OnInitializationListener? = null
    ): MediationManager {
        // Runs before the ID check, so even a repeated call with the same ID refreshes the stored
        // activity.
        CASWeakActivity.set(activity)
        // Both null and "" fall back to the package name of the application.
        val appID = if (managerID.isNullOrEmpty())
            activity.applicationContext.packageName ?: throw Exception("The managerID and activity.packageName cannot be simultaneously empty")
        else
            managerID
        val prevManager = manager
        if (prevManager != null) {
            // Reinitializing with the same ID returns the existing manager and reports success
            // immediately, so enabledAdTypes, demoAdMode and the new listener are not applied.
            if (appID == prevManager.managerID) {
                CASLogger.d {
                    "Initialize no need MediationManager with AppID $appID already"
                }
                listener?.onInitialization(true, null)
                return prevManager
            } else {
                CASLogger.d {
                    "Initialize new MediationManager with new AppID $appID. Previous AppID ${prevManager.managerID}"
                }
            }
        }
        // The activity was stored above, so instance is expected non-null here; its context, not
        // the raw activity, is handed to the manager.
        val context = CASWeakActivity.instance!!.context
        val newManager = MediationManagerImpl(
            context,
            appID,
            enabledAdTypes,
            settings as AdsSettingsImpl,
            demoAdMode,
            listener
        )
        manager = newManager
        return newManager
    }

    /**
     * Posts the integration validation task for the given activity.
     *
     * @param applicationRating Content class of the current app.
     */
    @JvmStatic
    fun validateIntegration(activity: Activity, applicationRating: ContentRating) {
        // Zero delay queues the task on the handler instead of running it inside this call.
        CASHandler.post(0L, IntegrationValidationTask(activity, applicationRating))
    }

    /**
     * Initializes the mediation manager.
     * @param activity Current showed Activity used for a context.
     * @param appID Application ID or Hash ID of **CAS** Dashboard manager.
     * Null or Empty value autodetect - returns Package name of application.
     * @param settings Ignored, use [CAS.settings] instead.
     * @param adTypeFlags Contains one or more flags that determines which ad types can be used.
     * Flags can be combined using bitwise OR (|).
     */
    @Deprecated(
        "Use CAS.initialize() without AdsSettings instead. AdsSettings access by CAS.settings only.",
        ReplaceWith("CAS.initialize(activity, appID, adTypeFlags, false, null)", "com.cleversolutions.ads.android.CAS")
    )
    @JvmStatic
    @RequiresPermission(
        allOf = [
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE"
        ]
    )
    fun initialize(activity: Activity, appID: String?,
                   settings: AdsSettings?,
                   adTypeFlags: Int): MediationManager {
        // The settings argument is dropped; only CAS.settings reaches the manager, and the
        // listener is null, so no result callback is delivered.
        return initialize(activity, appID, adTypeFlags, false, null)
    }

}
