package com.obtevan.myandroidauto.nav

import kotlin.math.pow

/**
 * Minimal, dependency-free Open Location Code ("Plus Code") decoder.
 *
 * Full codes carry all precision. Short codes need a reference locality and
 * are resolved relative to a reference position.
 */
object PlusCode {

    private const val ALPHABET = "23456789CFGHJMPQRVWX"

    // A plus code standing on its own (not part of a longer word). The text
    // after it is returned as the locality words.
    private val pattern = Regex(
        """(?<![0-9A-Za-z])([23456789CFGHJMPQRVWXcfghjmpqrvwx]{2,8}\+[23456789CFGHJMPQRVWXcfghjmpqrvwx]{0,7})""" +
            """(?![0-9A-Za-z])"""
    )

    /** Finds the first plus code in [text], splitting the text that follows
     *  it off so the regular geocoder can resolve it. */
    fun find(text: String): Pair<String, String>? {
        val match = pattern.find(text) ?: return null
        val code = match.groupValues[1].uppercase()
        val idx = code.indexOf('+')
        // The regex alone accepts 3, 5 or 7 characters before the '+', so odd-length prefixes are
        // rejected here.
        if (idx !in listOf(2, 4, 6, 8)) return null // plus sign must follow 2/4/6/8 chars
        // The text after the code becomes the locality, with separators stripped: "9G8F+6W, Some
        // Town" gives "Some Town".
        val rest = text.substring(match.range.last + 1).trim(' ', ',', '/')
        return code to rest
    }

    /** True if [code] is a full (reference-free) plus code. */
    fun isFull(code: String): Boolean = code.indexOf('+') == 8

    /**
     * Decodes a full code to its center coordinate. Not validated beyond what
     * decoding needs.
     */
    fun decode(code: String): LatLng {
        // Padding '0' is not in ALPHABET, so it must be removed first; otherwise indexOf would
        // return -1 and shift the result.
        val clean = code.replace("+", "").replace("0", "").uppercase()
        var lat = -90.0
        var lng = -180.0
        // Pair phase: 20°, 1°, 1/20°, ... per character of each pair.
        var size = 20.0
        var res = 20.0
        var i = 0
        // At most five pairs (10 characters) are decoded pairwise, and any later characters go to
        // the grid phase.
        while (i + 1 < minOf(clean.length, 10)) {
            // [size] keeps the resolution of the last pair used, so the grid phase subdivides that
            // cell. After five pairs it is 20/20^4 = 0.000125°.
            size = res
            lat += ALPHABET.indexOf(clean[i]) * size
            lng += ALPHABET.indexOf(clean[i + 1]) * size
            res /= 20.0
            i += 2
        }
        // Grid phase: each char refines latitude into 5 rows and longitude
        // into 4 columns.
        var latRes = size
        var lngRes = size
        while (i < clean.length) {
            val d = ALPHABET.indexOf(clean[i])
            latRes /= 5.0
            lngRes /= 4.0
            lat += (d / 4) * latRes
            lng += (d % 4) * lngRes
            i++
        }
        // Returns the cell center, so half the final cell is added on each axis.
        return LatLng(lat + latRes / 2, lng + lngRes / 2)
    }

    /**
     * Recovers a full code from a short one by borrowing the leading digits of
     * [reference]'s own code, then nudging the result to the nearest of the
     * 9 surrounding cells.
     */
    fun recover(short: String, reference: LatLng): LatLng {
        // This is the number of leading characters the short code lacks. "8F+6W" has '+' at 4, so
        // 4 are borrowed.
        val padding = 8 - short.indexOf('+')
        // Padding 2 gives 20°, padding 4 gives 1° and padding 6 gives 0.05°.
        val res = 20.0.pow(2 - padding / 2) // cell size at this code length
        val prefix = encodePrefix(reference, padding)
        val full = prefix + short.uppercase()
        var pos = decode(full)
        // If we're more than half a cell away from the reference, we picked
        // the wrong neighbor — shift by one cell back toward it.
        if (reference.lat + res / 2 < pos.lat && pos.lat - res >= -90) pos = LatLng(pos.lat - res, pos.lon)
        else if (reference.lat - res / 2 > pos.lat && pos.lat + res <= 90) pos = LatLng(pos.lat + res, pos.lon)
        // Unlike latitude, longitude is shifted without a ±180 bound check.
        if (reference.lon + res / 2 < pos.lon) pos = LatLng(pos.lat, pos.lon - res)
        else if (reference.lon - res / 2 > pos.lon) pos = LatLng(pos.lat, pos.lon + res)
        return pos
    }

    /** First [length] characters of the code encoding [p]. */
    private fun encodePrefix(p: LatLng, length: Int): String {
        var lat = p.lat + 90
        var lng = p.lon + 180
        val sb = StringBuilder()
        var res = 20.0
        while (sb.length < length) {
            // coerceIn keeps the digit inside ALPHABET when the input sits on the upper edge or
            // floating-point remainders reach [res].
            val la = (lat / res).toInt().coerceIn(0, 19)
            val lo = (lng / res).toInt().coerceIn(0, 19)
            sb.append(ALPHABET[la]).append(ALPHABET[lo])
            lat -= la * res
            lng -= lo * res
            res /= 20.0
        }
        return sb.toString().take(length)
    }
}
