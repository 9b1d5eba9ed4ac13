/*
 * Runs ObdLink first against its built-in simulator and then against an Elm327Stub on a local TCP
 * port. Because the link works on its own threads, each phase polls for up to 20 s. The simulator
 * must give a mileage and readings for speed (0D), RPM (0C) and coolant (05). After setTarget and
 * restart, exactly one thread named obd must be left, connected to the new adapter. stop must then
 * clear the readings and the mileage.
 */
package com.obtevan.myandroidauto.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Elm327Stub

@RunWith(RobolectricTestRunner::class)
class ObdLinkTest {

    @Test
    fun simulatorConnectsAndPublishesReadingsUntilStopped() {
        val app = RuntimeEnvironment.getApplication()
        ObdLink.setTarget(app, ObdLink.SIMULATOR, "Simulator")
        val link = ObdLink(app)
        link.start()
        val deadline = System.currentTimeMillis() + 20_000
        // The loop waits until the mileage is known and all three PIDs have been read, or until 20
        // s have passed.
        while (System.currentTimeMillis() < deadline &&
            (link.mileage == null || !link.readings.keys.containsAll(listOf("0D", "0C", "05")))) Thread.sleep(100)

        assertEquals("connected", link.status)
        assertTrue(link.readings.getValue("0C") >= 800.0)           // RPM at least idle
        assertTrue(link.readings.getValue("05") in 20.0..90.0)      // coolant warming up
        assertNotNull(link.mileage)

        Elm327Stub().use { elm ->
            ObdLink.setTarget(app, "tcp:127.0.0.1:${elm.port}", "Wi-Fi")
            link.restart()                                          // another adapter picked
            // The simulator's worker leaves; the one left reads the new adapter.
            fun workers() = Thread.getAllStackTraces().keys.count { it.name == "obd" }
            val until = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < until && (workers() != 1 || link.status != "connected" || "0D" !in link.readings)) Thread.sleep(100)
            assertEquals(1 to "connected", workers() to link.status)
        }
        link.stop()
        assertTrue(link.readings.isEmpty())
        assertNull(link.mileage)
    }
}
