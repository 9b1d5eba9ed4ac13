/*
 * Turns route step metadata (type and modifier strings, road name, exit number) into English cue
 * text, distance and duration labels, and drawable ids from the core module. Both iconFor and cue
 * branch first on the step type. Only types they don't list fall through to a match on the
 * modifier, and any unknown modifier ends up as straight. The object holds no state.
 */
package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.core.R

import java.util.Locale

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Turns raw route maneuver metadata into words: speakable cue text,
 * human-friendly distances/durations, and drawable icons from :core.
 */
object Instructions {

    // ---- Distances & durations --------------------------------------------

    fun distanceText(meters: Double): String = when {
        // Below 1 km the value is rounded to the nearest 10 m, so 347 becomes 34.7, which rounds
        // to 35 and gives "350 m".
        meters < 1_000 -> "${((meters / 10).roundToInt() * 10)} m"
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so 2345 gives
        // "2.3 km".
        meters < 10_000 -> String.format(Locale.US, "%.1f km", meters / 1_000)
        else -> "${(meters / 1_000).roundToInt()} km"
    }

    fun durationText(seconds: Double): String {
        // There is a floor of one minute, so 10 s, zero or negative input all give "1 min".
        val min = (seconds / 60).roundToInt().coerceAtLeast(1)
        // From an hour up, minutes are split into hours and the remainder, so 3725 s is 62 min and
        // gives "1 h 2 min".
        return if (min < 60) "$min min" else "${min / 60} h ${min % 60} min"
    }

    // ---- Icons ------------------------------------------------------------

    /** Drawable resource for the maneuver of [s]. */
    fun iconFor(s: RouteStep): Int = iconFor(s.type, s.modifier)

    fun iconFor(type: String, modifier: String?): Int {
        // A null modifier becomes empty, so it selects the right-hand slight arrow and the
        // straight fallback.
        val mod = modifier.orEmpty()
        // Ramps, forks and merges use the slight arrow on the modifier's side.
        val slight = if (mod.endsWith("left")) R.drawable.ic_slight_left else R.drawable.ic_slight_right
        return when (type) {
            "depart" -> R.drawable.ic_depart
            "arrive" -> R.drawable.ic_destination
            "roundabout", "rotary", "roundabout turn" -> R.drawable.ic_roundabout
            "exit rotary", "exit roundabout" -> R.drawable.ic_straight
            "merge", "on ramp", "off ramp", "fork" -> slight
            else -> when (mod) {
                "uturn" -> R.drawable.ic_uturn
                "sharp left" -> R.drawable.ic_turn_left
                "sharp right" -> R.drawable.ic_turn_right
                "left" -> R.drawable.ic_turn_left
                "right" -> R.drawable.ic_turn_right
                "slight left" -> R.drawable.ic_slight_left
                "slight right" -> R.drawable.ic_slight_right
                else -> R.drawable.ic_straight
            }
        }
    }

    // ---- Speakable instruction text ---------------------------------------

    fun cue(s: RouteStep): String {
        // The suffix stays empty for a blank road, so cues never end in a bare "onto".
        val onto = if (s.road.isBlank()) "" else " onto ${s.road}"
        val mod = s.modifier.orEmpty()
        return when (s.type) {
            "depart" -> if (s.road.isNotBlank()) "Start on ${s.road}" else "Start"
            "arrive" -> when {
                // endsWith also matches "slight left" and "sharp left".
                mod.endsWith("left") -> "Arrive at your destination, on the left"
                mod.endsWith("right") -> "Arrive at your destination, on the right"
                else -> "Arrive at your destination"
            }
            "continue", "new name" -> when {
                mod.isEmpty() || mod == "straight" -> "Continue straight$onto"
                else -> "Continue ${turnWord(mod)}$onto"
            }
            "roundabout", "rotary", "roundabout turn" -> {
                // An exit of zero or less is taken as having no exit number.
                if (s.exit > 0) "At the roundabout, take exit ${s.exit}$onto"
                else "Enter the roundabout$onto"
            }
            "exit roundabout", "exit rotary" -> "Exit the roundabout$onto"
            "merge" -> "Merge ${side(mod)}$onto"
            "on ramp" -> "Take the ramp ${side(mod)}$onto"
            "off ramp" -> "Take the exit ${side(mod)}$onto"
            "fork" -> "Keep ${side(mod)}$onto"
            "end of road" -> "At the end of the road, turn ${side(mod)}$onto"
            else -> when (mod) {
                "uturn" -> "Make a U-turn$onto"
                "left", "right", "sharp left", "sharp right",
                "slight left", "slight right" -> "Turn ${turnWord(mod)}$onto"
                "", "straight" -> "Continue straight$onto"
                else -> "Turn ${turnWord(mod)}$onto"
            }
        }
    }

    /**
     * A modifier such as "straight" or an empty one yields "ahead", giving cues like "Keep ahead".
     */
    private fun side(modifier: String): String = when {
        modifier.endsWith("left") -> "left"
        modifier.endsWith("right") -> "right"
        else -> "ahead"
    }

    /**
     * This gives "slight left" as "slightly left" and leaves "sharp right" unchanged.
     */
    private fun turnWord(modifier: String): String =
        modifier.replace("slight", "slightly")
}
