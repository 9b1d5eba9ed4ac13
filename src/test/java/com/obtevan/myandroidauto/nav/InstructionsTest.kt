/*
 * Checks the wording Instructions.cue builds from a route step's type, modifier, exit and road,
 * and how distances and durations are rounded.
 */
package com.obtevan.myandroidauto.nav

import org.junit.Assert.assertEquals
import org.junit.Test

class InstructionsTest {
    /**
     * Only type, modifier, exit and road vary; the other RouteStep fields stay fixed.
     */
    private fun cue(type: String, modifier: String? = null, road: String = "Main St", exit: Int = 0) =
        Instructions.cue(RouteStep(type, modifier, exit, "right", road, LatLng(0.0, 0.0), 0))

    @Test
    fun cueWording() {
        assertEquals("Start on Main St", cue("depart"))
        // With an empty road the "on ..." part is dropped.
        assertEquals("Start", cue("depart", road = ""))
        // The arrival side follows the modifier's direction, so "slight left" gives "on the left".
        assertEquals("Arrive at your destination, on the left", cue("arrive", "slight left"))
        assertEquals("Arrive at your destination, on the right", cue("arrive", "right"))
        assertEquals("Arrive at your destination", cue("arrive"))
        assertEquals("At the roundabout, take exit 2 onto Main St", cue("roundabout", exit = 2))
        // A rotary is worded as a roundabout. With no road and exit 0 it only says to enter.
        assertEquals("Enter the roundabout", cue("rotary", road = ""))
        assertEquals("Take the ramp right onto Main St", cue("on ramp", "slight right"))
        assertEquals("Take the exit left onto Main St", cue("off ramp", "left"))
        assertEquals("Keep ahead onto Main St", cue("fork", "straight"))
        assertEquals("Turn slightly left onto Main St", cue("turn", "slight left"))
        assertEquals("Turn sharp right onto Main St", cue("turn", "sharp right"))
        assertEquals("Make a U-turn", cue("turn", "uturn", road = ""))
        assertEquals("Continue slightly right onto Main St", cue("new name", "slight right"))
        // An unknown type falls back to continuing straight.
        assertEquals("Continue straight onto Main St", cue("end of the world"))
    }

    @Test
    fun distanceAndDurationRoundAtTheirBoundaries() {
        // 347 rounds to the nearest 50, giving 350. 999 rounds up to "1000 m" because the km
        // switch is decided on the raw 999.
        assertEquals("350 m", Instructions.distanceText(347.0))
        assertEquals("1000 m", Instructions.distanceText(999.0))
        assertEquals("1.0 km", Instructions.distanceText(1000.0))
        // 9990 is below 10000, so one decimal is kept. From 10000 up, whole kilometres are shown.
        assertEquals("10.0 km", Instructions.distanceText(9990.0))
        assertEquals("10 km", Instructions.distanceText(10_000.0))
        // Zero seconds still shows 1 min. At 3600 s hours take over as "1 h 0 min".
        assertEquals("1 min", Instructions.durationText(0.0))
        assertEquals("59 min", Instructions.durationText(59 * 60.0))
        assertEquals("1 h 0 min", Instructions.durationText(60 * 60.0))
    }
}
