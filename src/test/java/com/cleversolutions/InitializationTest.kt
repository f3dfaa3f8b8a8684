/*
 * Robolectric tests of CAS.initialize. They cover which networks start, how the completion
 * callback reports success or the first error, reuse of a manager by id, the hold that makes one
 * network wait for another, settings reaching the network SDKs, and the integration check's log
 * messages. start initializes, runs pending main work and advances 1500 ms. Each callback is
 * recorded in results as "success error", so "true null" means success with no error.
 */
package com.cleversolutions

import android.content.pm.PackageManager
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.InitHold
import com.cleversolutions.internal.MediationManagerImpl
import com.ironsource.mediationsdk.IronSource
import com.vungle.warren.Vungle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InitializationTest {
    private val results = ArrayList<String>()

    private fun start(id: String?, demo: Boolean = true): MediationManagerImpl {
        val manager = CAS.initialize(newActivity(), id, 15, demo) { success, error -> results.add("$success $error") }
        flush()
        advance(1500)
        return manager as MediationManagerImpl
    }

    private fun warnings() = ShadowLog.getLogsForTag("CAS").map { it.msg }

    @Test
    fun demoManagerInitializesEveryNetworkOfTheShippedFile() {
        val manager = start(null)
        assertEquals(listOf("true null"), results)
        assertEquals(listOf("AdMob", "AdManager", "AppLovin", "IronSource", "Unity", "Vungle", "AdColony",
            "StartApp", "SuperAwesome", "PSVTarget"), manager.providers.keys.toList())
        // Every slot of every waterfall has an agent, so no network failed in demo mode.
        assertTrue(manager.waterfalls.all { waterfall -> waterfall.slots.all { it.agent != null } })
    }

    @Test
    fun sameIdGivesTheSameManagerAndAnotherIdANewOne() {
        val manager = start("net.AdMob")
        val activity = newActivity()
        // Reflection puts the manager into CAS's private field, so the next initialize with the
        // same id finds it; that call returns the same object and still reports once.
        CAS::class.java.getDeclaredField("manager").apply { isAccessible = true }.set(null, manager)
        assertSame(manager, CAS.initialize(activity, "net.AdMob", 15, true) { s, e -> results.add("$s $e") })
        val other = CAS.initialize(activity, "net.Unity", 15, true) { s, e -> results.add("$s $e") }
        flush()
        assertNotSame(manager, other)
        assertEquals("net.Unity", other.managerID)
        // Three results: the first start, the reused manager and the new one.
        assertEquals(listOf("true null", "true null", "true null"), results)
    }

    @Test
    fun idWithoutConfigurationFails() {
        start("missing")
        assertEquals(1, results.size)
        // The message must begin with the missing id; anything after it is not checked.
        assertTrue(results[0], results[0].startsWith("false No configuration for manager missing"))
    }

    @Test
    fun networkWithoutItsKeyFailsWhileTheOthersInitialize() {
        val manager = start("nokey", demo = false)
        assertEquals(listOf("true null"), results)
        assertTrue(warnings().contains("[AppLovin] Initialization failed: SDK Key Not found"))
        // waterfalls[1] holds AppLovin then AdMob; AppLovin's missing key leaves its slot without
        // an agent while AdMob loads, and the manager still succeeds.
        val (appLovin, adMob) = manager.waterfalls[1].slots
        assertEquals(null, appLovin.agent)
        assertTrue(adMob.agent!!.isAdCached())
    }

    @Test
    fun onlyNetworkFailingGivesItsError() {
        start("net.AppLovin", demo = false)
        // When the only network fails, its error becomes the manager's.
        assertEquals(listOf("false SDK Key Not found"), results)
    }

    @Test
    fun settingsChangesReachTheNetworks() {
        start(null)
        CAS.settings.consent = false
        assertEquals(false, IronSource.consent)
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consent)
        CAS.settings.consent = true
        assertEquals(true, IronSource.consent)
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.consent)
    }

    @Test
    fun ironSourceWaitsForAdMob() {
        CAS.initialize(newActivity(), "hold", 15, false) { s, e -> results.add("$s $e") }
        flush()
        // After the first flush AdMob has released IronSource from the hold, yet the callback
        // waits until IronSource finishes, which the 1500 ms advance allows.
        assertFalse("AdMob released its hold", "IronSource" in InitHold.heldNetworks())
        assertEquals("IronSource is still waiting", emptyList<String>(), results)
        advance(1500)
        assertEquals(listOf("true null"), results)
    }

    @Test
    fun heldNetworkWaitsUntilReleased() {
        // Holding Unity before start keeps the callback silent; once Unity is removed,
        // initialization completes within 300 ms.
        InitHold.heldNetworks().add("Unity")
        start("net.Unity")
        assertEquals(emptyList<String>(), results)
        InitHold.heldNetworks().remove("Unity")
        advance(300)
        assertEquals(listOf("true null"), results)
    }

    @Test
    fun validateIntegrationLogsEachFinding() {
        val activity = newActivity()
        CAS.initialize(activity, null, 15, true)
        flush()
        // Only INTERNET and ACCESS_NETWORK_STATE are declared, so ACCESS_WIFI_STATE is reported;
        // the children warning disappears once isTaggedForChildren is true.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).requestedPermissions =
            arrayOf("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
        ShadowLog.clear()
        CAS.validateIntegration(activity, ContentRating.Children)
        flush()
        assertEquals(listOf(
            "Integration: Permission android.permission.ACCESS_WIFI_STATE is missing in the manifest",
            "Integration: Content for children needs CAS.settings.isTaggedForChildren = true"), warnings())
        CAS.settings.isTaggedForChildren = true
        ShadowLog.clear()
        CAS.validateIntegration(activity, ContentRating.Children)
        flush()
        assertEquals(listOf("Integration: Permission android.permission.ACCESS_WIFI_STATE is missing in the manifest"), warnings())
    }

    @Test
    fun debugLogsOnlyWhileDebugModeIsOn() {
        start("net.AdMob")
        // There is no debug log while debug mode is off; turning it on and starting another
        // manager must log at debug level.
        assertFalse(ShadowLog.getLogsForTag("CAS").any { it.type == android.util.Log.DEBUG })
        CAS.settings.debugMode = true
        CAS.initialize(CASWeakActivity.get(), "net.Unity", 15, true)
        flush()
        assertTrue(ShadowLog.getLogsForTag("CAS").any { it.type == android.util.Log.DEBUG })
    }
}
