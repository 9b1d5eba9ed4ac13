package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.Http
import java.net.URLDecoder

/** Understands Google Maps links and pulls out a place or coordinates to
 *  navigate to. Short and redirecting links are expanded over the network first. */
object MapsLink {

    data class Target(val name: String?, val location: LatLng?, val query: String?)

    private val urlPattern = Regex("(?:https?://(?:[\\w-]+\\.)*(?:google\\.[a-z.]+|goo\\.gl)(?:/[^\\s<>\"]*)?|geo:[^\\s<>\"]+)")
    private val geoPattern = Regex("geo:(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)")
    // Directions stops; the last one found is the destination.
    private val dirStopPattern = Regex("!1d(-?\\d+(?:\\.\\d+)?)!2d(-?\\d+(?:\\.\\d+)?)")
    private val decimalText = Regex("(?<![@\\d.,-])(-?\\d{1,2}\\.\\d+)\\s*,\\s*(-?\\d{1,3}\\.\\d+)")
    private val dmsText = Regex("(\\d{1,3})°\\s*(\\d{1,2})['′]\\s*(\\d{1,2}(?:\\.\\d+)?)[\"″]\\s*([NS])[\\s,]*(\\d{1,3})°\\s*(\\d{1,2})['′]\\s*(\\d{1,2}(?:\\.\\d+)?)[\"″]\\s*([EW])")
    // Pin coordinates carried in the link's data.
    private val pinPattern = Regex("!3d(-?\\d+(?:\\.\\d+)?)!4d(-?\\d+(?:\\.\\d+)?)")
    private val centerPattern = Regex("@(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)")

    private val coordParam = Regex("[?&](?:q|query|ll|center|destination|daddr|sll)=(?:loc:)?(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)")
    private val textParam = Regex("[?&](?:q|query|destination|daddr)=([^&#]+)")
    private val placePath = Regex("/place/([^/@?#]+)")
    private val searchPath = Regex("/search/([^/@?#]+)")
    private val dirPath = Regex("/dir/(?:[^/@?#]*/)*([^/@?#]+)/?(?:@|data=|\\?|#|$)")

    /** Pull the first maps URL out of shared text, without trailing punctuation. */
    fun find(text: String): String? =
        urlPattern.find(text)?.value?.trimEnd('.', ',', ')')

    fun isMapsLink(url: String): Boolean {
        if (url.startsWith("geo:")) return true
        val host = url.substringAfter("://").substringBefore('/').lowercase()
        return host.contains("google.") || host.endsWith(".goo.gl") || host == "goo.gl"
    }

    /** Parse a link to its target. Short/redirect links are expanded over the
     *  network (caller runs this off the main thread). When URL parsing finds no
     *  location, the maps link embedded in the page is tried. [near] is the
     *  fallback reference for recovering a short Plus Code. */
    fun resolve(url: String, near: LatLng? = null): Target? {
        var u = url
        // Only expand over the network when the link needs it; a long maps
        // link is parsed as is.
        if (u.contains("maps.app.goo.gl") || u.contains("goo.gl/maps") || (!u.contains("/maps") && !u.startsWith("geo:")))
            try { u = Http.finalUrl(u) } catch (_: Exception) {}

        // Consent gate: fold ?continue= out so the real destination is parsed
        // rather than the gate's own query.
        u = unwrapConsent(u)
        var best = parse(u)
        if (best?.location == null) {
            embeddedLink(u)?.let { inner ->
                val parsed = parse(unwrapConsent(inner))
                if (parsed?.location != null || best == null) best = parsed
            }
        }
        // A Plus Code in the name or path: decode it when full, otherwise
        // recover it against the named locality or [near].
        val t = best
        if (t != null && t.location == null) {
            // Only the address segment of the URL and the parsed name/query are
            // scanned for a code, not the /data= blob or the query string.
            val path = u.substringBefore("/data=").substringBefore('?')
            val haystack = listOfNotNull(decode(path).trimEnd('/').substringAfterLast('/'),
                t.name, t.query).joinToString(" ")
            PlusCode.find(haystack)?.let { (code, area) ->
                val locality = area.replace('+', ' ').takeIf { it.isNotBlank() }
                if (PlusCode.isFull(code))
                    return Target(t.name ?: code, PlusCode.decode(code), null)
                val anchor = locality?.let {
                    try { Places.nominatim(it).firstOrNull()?.location } catch (_: Exception) { null }
                } ?: near
                if (anchor != null)
                    return Target(t.name ?: code, PlusCode.recover(code, anchor), null)
            }
        }
        return best
    }

    /** Pull the real destination out of a Google consent gate (?continue=…). */
    private fun unwrapConsent(url: String): String {
        if (!url.contains("consent.google")) return url
        return Regex("[?&]continue=([^&]+)").find(url)
            ?.let { decode(it.groupValues[1]) } ?: url
    }

    /** Fetch the page behind a link and return the google maps URL embedded in
     *  it, or a place link built from a pin found in the page. */
    private fun embeddedLink(url: String): String? = try {
        val pageUrl = url.replace("://maps.google.", "://www.google.")
            .let { if (it.contains("hl=")) it else it + if (it.contains('?')) "&hl=en" else "?hl=en" }
        val page = Http.get(pageUrl)
            .replace("\\u003d", "=").replace("\\u0026", "&").replace("&amp;", "&")
            .replace("\\/", "/")
        embeddedPattern.findAll(page).map { it.value }.firstOrNull { candidate ->
            candidate.contains("!3d") || candidate.contains("/@") || candidate.contains("ll=")
        }
            ?: pinPattern.find(page)?.let {
                "https://www.google.com/maps/place/x/data=${it.value}"
            }
    } catch (_: Exception) {
        null
    }

    private val embeddedPattern = Regex("https://(?:www\\.)?google\\.[a-z.]+/maps/[^\"'\\s<>\\\\]+")

    /** Parse a single (non-redirecting) google maps URL. */
    fun parse(url: String): Target? {
        val naked = url.substringBefore('?')
        var match = geoPattern.find(url)
        if (match != null) {
            val text = Regex("[?&]q=([^&#]+)").find(url)?.groupValues?.get(1)?.let { words(decode(it)) }
            val lat = match.groupValues[1].toDouble(); val lon = match.groupValues[2].toDouble()
            if (lat == 0.0 && lon == 0.0)       // (0,0) with a name: search, not coordinates
                return text?.let { textTarget(null, it) }
            val name = text?.substringBefore('(')?.trim()
                ?.takeIf { it.isNotEmpty() && coords(it) == null }  // raw lat/lng isn't a readable name
            return Target(name, LatLng(lat, lon), null)
        }

        val path = decode(naked)
        val namePath = placePath.find(path)?.groupValues?.get(1)?.let { words(it) }

        // A pin in the link's data gives the exact spot.
        pinPattern.find(url)?.let {
            return Target(namePath?.takeIf { n -> coords(n) == null },
                LatLng(it.groupValues[1].toDouble(), it.groupValues[2].toDouble()), null)
        }
        // Directions: the last explicit stop in the link is the destination; its
        // name comes from the path's trailing segment.
        if (path.contains("/dir/")) {
            dirStopPattern.findAll(url).lastOrNull()?.let {
                val dirName = dirPath.find(path)?.groupValues?.get(1)?.let { s -> words(s) }
                return Target(dirName?.takeIf { n -> coords(n) == null },
                    LatLng(it.groupValues[2].toDouble(), it.groupValues[1].toDouble()), null)
            }
            // No explicit stop: the last real /dir/ path segment is the
            // destination; skip the data blob and "@" tails.
            val dest = path.substringAfter("/dir/").split('/').lastOrNull {
                it.isNotBlank() && !it.startsWith("data=") && !it.startsWith("@")
            }
            if (dest != null) coords(words(dest))?.let { return Target(null, it, null) }
        }

        // Coordinates in a query parameter.
        match = coordParam.find(url)
        if (match != null) return Target(namePath,
            LatLng(match.groupValues[1].toDouble(), match.groupValues[2].toDouble()), null)

        coords("$path ${decode(url.substringAfter('?', ""))}")?.let { return Target(null, it, null) }

        // Names only when there isn't a place name from the path already.
        if (namePath == null) {
            dirPath.find(path)?.let { return textTarget(null, words(it.groupValues[1])) }
            searchPath.find(path)?.let { return textTarget(null, words(it.groupValues[1])) }
            textParam.find(url)?.let { return textTarget(null, words(decode(it.groupValues[1]))) }
        }

        // Last resort: the map's view center — approximate, and not necessarily
        // where the named place is, so still show the name.
        match = centerPattern.find(url)
        if (match != null) return Target(namePath,
            LatLng(match.groupValues[1].toDouble(), match.groupValues[2].toDouble()), null)

        // A place named in the path still becomes a query rather than nothing.
        return namePath?.let { Target(null, null, it) }
    }

    private fun words(segment: String) = segment.replace('+', ' ').trim()

    /** A name parsed from the URL: coords (incl. DMS) count, anything else is a query. */
    private fun textTarget(name: String?, text: String): Target =
        coords(text)?.let { Target(name, it, null) } ?: Target(name, null, text)

    /** Accept decimal lat/lng or a degrees/minutes/seconds pair. */
    fun coords(raw: String): LatLng? {
        val s = raw.replace('+', ' ')
        decimalText.find(s)?.let {
            val lat = it.groupValues[1].toDouble(); val lon = it.groupValues[2].toDouble()
            if (lat in -90.0..90.0 && lon in -180.0..180.0) return LatLng(lat, lon)
        }
        dmsText.find(s)?.let { m ->
            val g = m.groupValues
            fun dms(deg: String, min: String, sec: String, hem: String): Double {
                val v = deg.toDouble() + min.toDouble() / 60 + sec.toDouble() / 3600
                return if (hem == "S" || hem == "W") -v else v
            }
            return LatLng(dms(g[1], g[2], g[3], g[4]), dms(g[5], g[6], g[7], g[8]))
        }
        return null
    }

    private fun decode(s: String): String =
        try { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") } catch (e: Exception) { s }
}
