/*
 * Robolectric unit tests of the SDK's basic pieces. They cover settings change events,
 * MediationInfo value lookup and parsing, loading-mode defaults, CASHandler's worker and
 * main-thread scheduling and its network check, AdSize equality and pixel scaling, and the mapping
 * from network names to adapter classes in the provider factory. Most tests build their own
 * objects and check results directly; the handler tests use flush and advance to run queued and
 * delayed work.
 */
package com.cleversolutions

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.adapters.AdColonyParams
import com.cleversolutions.internal.adapters.MediationProviderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @Test
    fun eachSettingChangeReachesTheListenerOnce() {
        val events = ArrayList<String>()
        val settings = AdsSettingsImpl()
        settings.optionChangedEvent.add(object : AdsSettings.OptionsListener {
            override fun onDebugModeChanged(debugMode: Boolean) { events.add("debug $debugMode") }
            override fun onGDPRStateChanged(consent: Boolean?) { events.add("gdpr $consent") }
            override fun onCCPAStateChanged(doNotSell: Boolean?) { events.add("ccpa $doNotSell") }
            override fun onMuteAdSoundsChanged(muted: Boolean) { events.add("muted $muted") }
            override fun onTaggedForChildrenChanged(forChildren: Boolean?) { events.add("children $forChildren") }
        })
        settings.debugMode = true
        settings.consent = false
        settings.doNotSell = true
        settings.mutedAdSounds = true
        settings.isTaggedForChildren = true
        // Setting consent to the value it already holds fires nothing, so the second false is
        // absent from the expected list; null is a new value for isTaggedForChildren and is
        // reported.
        settings.consent = false
        settings.isTaggedForChildren = null
        assertEquals(listOf("debug true", "gdpr false", "ccpa true", "muted true", "children true", "children null"), events)
    }

    @Test
    fun infoGivesDemoThenSettingThenDefault() {
        val settings = """{"id": "set", "n": 7, "appId": "app", "inter_Id": "zone"}"""
        val demo = MediationInfo("AdColony", "AdColony", settings, true)
        val live = MediationInfo("AdColony", "AdColony", settings, false)
        // The lookup order: in demo mode the demo value wins even over a setting; in live mode the
        // setting comes first, then the default, then the demo value when the default is null.
        assertEquals("demo", demo.getString("id", "demo", "default"))
        assertEquals("set", live.getString("id", "demo", "default"))
        assertEquals("default", live.getString("other", "demo", "default"))
        assertEquals("demo", live.getString("other", "demo", null))
        assertEquals(7, live.getInt("n", 1, 2))
        assertEquals(1, live.getInt("m", 1, null))

        val default = AdColonyParams("APP", "BANNER", "INTER", "REWARD")
        // parse fills the fields whose names match setting keys, keeps the default's other values
        // and ignores unmatched keys such as "id" and "n"; it returns a new object and leaves the
        // default unchanged.
        val parsed = live.parse(AdColonyParams::class.java, default)
        assertEquals(listOf("app", "BANNER", "zone", "REWARD"),
            listOf(parsed.appId, parsed.banner_Id, parsed.inter_Id, parsed.reward_Id))
        assertEquals("APP", default.appId)
    }

    @Test
    fun loadingModeSettingOverridesTheDefault() {
        val info = MediationInfo("AdMob", "AdMob", "{}", false)
        // The default applies only when the settings have no loadingMode, so a set value of 1 wins
        // over 3.
        info.setLoadingModeDefault(3)
        assertEquals(3, info.loadingMode)
        val set = MediationInfo("AdMob", "AdMob", """{"loadingMode": 1}""", false)
        set.setLoadingModeDefault(3)
        assertEquals(1, set.loadingMode)
    }

    @Test
    fun handlerRunsOnItsThreadAndOnTheMainThread() {
        val ran = CopyOnWriteArrayList<String>()
        CASHandler.post { ran.add("post " + Thread.currentThread().name) }
        CASHandler.post(1000L) { ran.add("delayed post") }
        CASHandler.main { ran.add("main " + (Looper.myLooper() == Looper.getMainLooper())) }
        CASHandler.main(1000L) { ran.add("delayed main") }
        flush()
        // post runs on a thread named CASHandler and main runs on the main looper; the set ignores
        // their order, and the 1000 ms tasks stay pending until advance.
        assertEquals(setOf("post CASHandler", "main true"), ran.toSet())
        advance(1000)
        assertEquals(4, ran.size)
        assertTrue(ran.containsAll(listOf("delayed post", "delayed main")))
        // awaitMain hands back the callable's result.
        assertEquals(7, CASHandler.awaitMain(1L, java.util.concurrent.Callable { 7 }))
    }

    @Test
    fun networkIsConnectedOnlyWhileTheServiceReportsAConnectedNetwork() {
        val activity = newActivity()
        CASWeakActivity.set(activity)
        assertTrue(CASHandler.isNetworkConnected())
        // Clearing the shadow's active network info makes the check report no connection.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertFalse(CASHandler.isNetworkConnected())
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun adSizesAreEqualByValueAndScaleToPixels() {
        val context = newActivity()
        assertEquals(AdSize.BANNER, AdSize(320, 50))
        // hdpi has a density of 1.5, so 320 by 50 dp become 480 by 75 pixels.
        assertEquals(480, AdSize.BANNER.widthPixels(context))
        assertEquals(75, AdSize.BANNER.heightPixels(context))
    }

    @Test
    fun factoryGivesTheAdapterOfEachNetwork() {
        val expected = mapOf("AdColony" to "AdColonyProvider", "Vungle" to "VungleMediationProvider",
            "AdMob" to "AdMobProvider", "AppLovin" to "AppLovinProvider", "Unity" to "UnityAdsMediation",
            "IronSource" to "IronSourceProvider", "AdManager" to "AdMobMediationProvider",
            "StartApp" to "StartAppProvider", "SuperAwesome" to "SuperAwesomeProvider", "PSVTarget" to "TargetAdProvider")
        for ((net, adapter) in expected)
            assertEquals(adapter, MediationProviderFactory.createProvider(net)?.javaClass?.simpleName)
        // A network without an adapter gives null rather than an exception.
        for (absent in listOf("InMobi", "Chartboost", "Kidoz", "LastPage", "Yandex", "Unknown"))
            assertNull(absent, MediationProviderFactory.createProvider(absent))
    }
}
