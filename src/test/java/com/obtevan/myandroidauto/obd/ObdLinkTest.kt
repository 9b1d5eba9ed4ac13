package com.obtevan.myandroidauto.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObdLinkTest {

    @Test
    fun simulatorConnectsAndPublishesReadingsUntilStopped() {
        val app = RuntimeEnvironment.getApplication()
        ObdLink.setTarget(app, ObdLink.SIMULATOR, "Simulator")
        val link = ObdLink(app)
        link.start()
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline &&
            (link.mileage == null || !link.readings.keys.containsAll(listOf("0D", "0C", "05")))) Thread.sleep(100)

        assertEquals("connected", link.status)
        assertTrue(link.readings.getValue("0C") >= 800.0)           // RPM at least idle
        assertTrue(link.readings.getValue("05") in 20.0..90.0)      // coolant warming up
        assertNotNull(link.mileage)

        link.stop()
        assertTrue(link.readings.isEmpty())
        assertNull(link.mileage)
    }
}
