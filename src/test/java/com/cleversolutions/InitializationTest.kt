package com.cleversolutions

import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializationTest {
    @Test
    fun demoManagerInitializesEveryNetwork() {
        val activity = newActivity()
        val results = ArrayList<String>()
        val manager = CAS.initialize(activity, null, 15, true) { success, error -> results.add("$success $error") }
        flush()
        advance(2000)
        assertEquals(listOf("true null"), results)
        assertEquals("com.VelveLia.BirthdayParty", manager.managerID)
    }
}
