/*
 * Runs a single integration check against the given activity and content rating, and writes each
 * problem as a warning log rather than throwing. It compares the manifest's requested permissions
 * with a fixed list, asks each provider of the current manager for its SDK version and compares it
 * with the required one, and checks the children tagging.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.android.CAS

/**
 * Checks the app's integration and logs one warning a finding: permissions of `CAS.initialize`
 * that the manifest lacks, networks whose SDK is missing or too old, and a child-directed content
 * rating without `isTaggedForChildren`.
 */
internal class IntegrationValidationTask(
    private val activity: Activity,
    private val rating: ContentRating
) : () -> Unit {

    override fun invoke() {
        // requestedPermissions is null when the manifest requests none, so orEmpty makes every
        // listed permission count as missing.
        val requested = activity.packageManager
            .getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
        for (permission in PERMISSIONS) {
            if (permission !in requested) warn("Permission $permission is missing in the manifest")
        }
        // Only a manager of this implementation exposes its providers; any other manager, or null,
        // skips the network checks.
        val manager = CAS.manager as? MediationManagerImpl
        manager?.providers?.forEach { (net, provider) ->
            try {
                val version = provider.getVersionAndVerify()
                if (isOlder(version, provider.requiredVersion))
                    warn("$net SDK $version is older than the required ${provider.requiredVersion}")
            } catch (e: Throwable) {
                warn("$net SDK is missing: $e")
            }
        }
        if (rating == ContentRating.Children && CAS.settings.isTaggedForChildren != true)
            warn("Content for children needs CAS.settings.isTaggedForChildren = true")
    }

    private fun warn(message: String) {
        Log.w("CAS", "Integration: $message")
    }

    companion object {
        /** The permissions that `CAS.initialize` requires. */
        val PERMISSIONS = arrayOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE"
        )

        /** Compares dotted versions number by number; an empty required version is met by any. */
        fun isOlder(version: String, required: String): Boolean {
            // Missing or non-numeric parts count as 0, and only the length of the required version
            // is compared: 1.2 against 1.10.0 is older (2 < 10), while 21.0.1 against 21 is not.
            val have = version.split('.').map { it.toIntOrNull() ?: 0 }
            val need = required.split('.').filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
            for (i in need.indices) {
                val v = have.getOrElse(i) { 0 }
                if (v != need[i]) return v < need[i]
            }
            return false
        }
    }
}
