package com.obtevan.myandroidauto.nav

import androidx.car.app.CarContext
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Distance
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.Step
import androidx.core.graphics.drawable.IconCompat

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Maps a [RouteStep] into the Templated Navigation API model that drives
 * Android Auto's native turn card (instruction + arrow icon).
 */
object Maneuvers {

    /** Distance to the upcoming maneuver, as a car [Distance]. */
    fun distance(meters: Double): Distance = when {
        // Same rounding as Instructions.distanceText, so card and spoken cue agree.
        // UNIT_KILOMETERS_P1 keeps one decimal below 10 km.
        meters < 1_000 -> Distance.create((meters / 10).roundToInt() * 10.0, Distance.UNIT_METERS)
        meters < 10_000 -> Distance.create(meters / 1_000, Distance.UNIT_KILOMETERS_P1)
        else -> Distance.create(meters / 1_000, Distance.UNIT_KILOMETERS)
    }

    /**
     * Builds a full [Step] (cue text + maneuver + road) for [s], attaching a
     * turn-card icon from our drawables. [context] is used to create the icon.
     */
    fun step(context: CarContext, s: RouteStep): Step {
        val type = carType(s)
        val builder = Maneuver.Builder(type)
        when (type) {
            // These are the two values carType returns for roundabouts. s.exit may be 0 (cue then
            // omits the number), so it is raised to 1.
            Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW, Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW ->
                builder.setRoundaboutExitNumber(s.exit.coerceAtLeast(1))
        }
        // Same drawable choice as Instructions.iconFor, so the arrow matches the text.
        builder.setIcon(
            CarIcon.Builder(IconCompat.createWithResource(context, Instructions.iconFor(s))).build()
        )

        val stepBuilder = Step.Builder(Instructions.cue(s)).setManeuver(builder.build())
        // Road is left unset rather than set to a blank string.
        if (s.road.isNotBlank()) stepBuilder.setRoad(s.road)
        return stepBuilder.build()
    }

    /**
     * Maps the step's type/modifier (plus driving side) to an Android for Cars
     * maneuver type. The driving side picks the roundabout and U-turn variants.
     */
    private fun carType(s: RouteStep): Int {
        val mod = s.modifier.orEmpty()
        // Suffix matching makes "slight" and "sharp" variants count as a side.
        val leftish = mod.endsWith("left")
        val rightish = mod.endsWith("right")
        // Any value other than "left", including null, is treated as right-hand traffic.
        val leftHand = s.drivingSide == "left"
        return when (s.type) {
            "depart" -> Maneuver.TYPE_DEPART
            "arrive" -> when {
                leftish -> Maneuver.TYPE_DESTINATION_LEFT
                rightish -> Maneuver.TYPE_DESTINATION_RIGHT
                else -> Maneuver.TYPE_DESTINATION
            }
            "merge" -> when {
                leftish -> Maneuver.TYPE_MERGE_LEFT
                rightish -> Maneuver.TYPE_MERGE_RIGHT
                else -> Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED
            }
            "on ramp" -> if (leftish) Maneuver.TYPE_ON_RAMP_NORMAL_LEFT else Maneuver.TYPE_ON_RAMP_NORMAL_RIGHT
            "off ramp" -> if (leftish) Maneuver.TYPE_OFF_RAMP_NORMAL_LEFT else Maneuver.TYPE_OFF_RAMP_NORMAL_RIGHT
            "fork" -> if (leftish) Maneuver.TYPE_FORK_LEFT else Maneuver.TYPE_FORK_RIGHT
            "roundabout", "rotary", "roundabout turn" ->
                if (leftHand) Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW
                else Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW
            "exit roundabout", "exit rotary" -> Maneuver.TYPE_STRAIGHT
            else -> when (mod) {
                "uturn" -> if (leftHand) Maneuver.TYPE_U_TURN_RIGHT else Maneuver.TYPE_U_TURN_LEFT
                "left" -> Maneuver.TYPE_TURN_NORMAL_LEFT
                "right" -> Maneuver.TYPE_TURN_NORMAL_RIGHT
                "sharp left" -> Maneuver.TYPE_TURN_SHARP_LEFT
                "sharp right" -> Maneuver.TYPE_TURN_SHARP_RIGHT
                "slight left" -> Maneuver.TYPE_TURN_SLIGHT_LEFT
                "slight right" -> Maneuver.TYPE_TURN_SLIGHT_RIGHT
                "straight" -> Maneuver.TYPE_STRAIGHT
                else -> Maneuver.TYPE_STRAIGHT
            }
        }
    }
}
