package com.obtevan.myandroidauto.nav

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.core.R
import com.obtevan.myandroidauto.onMain
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * Hält den gesamten Navigations-Zustand (GPS-Position, Route, Fortschritt).
 * Beobachter werden bei jeder Änderung benachrichtigt, der Fortschritt
 * entlang der Route wird über [RouteProgress] berechnet.
 */
class NavEngine(private val context: Context) {

    var location: LatLng? = null
        private set
    var speedKmh = 0f
    var bearing: Float? = null
        private set

    private var accuracyM = 0f
    private var lastGpsFixAt = 0L
    private var lastOwnFixAt = 0L

    /** Ziel und Route; ohne laufende Führung nur Vorschau. */
    var destination: Place? = null
        private set
    var route: Route? = null
        private set

    var navigating = false
        private set
    var nextStep: RouteStep? = null
        private set
    var distanceToStepM = 0.0
        private set
    var remainingDistanceM = 0.0
        private set
    var remainingTimeS = 0.0
        private set
    var arrived = false
        private set

    /** Eine Neuberechnung läuft gerade. */
    var rerouting = false
        private set

    /** Zählt bei jedem Ergebnis einer Neuberechnung hoch. */
    var rerouteSeq = 0
        private set

    /** Ergebnis der letzten Neuberechnung: "new", "same", "failed". */
    var rerouteResult = ""
        private set

    /** Geladene Varianten der Vorschauroute. */
    private var alternatives: List<Route> = emptyList()

    /** Von außen gelieferte Position; ignoriert, solange eigene Fixes jünger als 5 s sind. */
    fun injectLocation(lat: Double, lon: Double, speedKmh: Float, bearing: Float?) {
        // External positions are dropped while the device's own fixes are fresher than 5 s, so
        // injected data only fills gaps and never overrides real GPS or network fixes.
        if (SystemClock.elapsedRealtime() - lastOwnFixAt < 5_000) return
        location = LatLng(lat, lon)
        accuracyM = 0f
        this.speedKmh = speedKmh
        // Below 3 km/h the previous bearing is kept, because headings at near standstill are
        // unreliable.
        if (bearing != null && speedKmh > 3f) this.bearing = bearing
        if (navigating) updateProgress()
        notifyChanged()
    }

    private var offRouteCount = 0
    private var offRouteBaselineM = 0.0
    private var wrongWayCount = 0
    private var lastRerouteAt = 0L

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var listening = false

    fun interface Listener {
        fun onNavStateChanged()
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun notifyChanged() {
        listeners.forEach { it.onNavStateChanged() }
    }

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun start() {
        // Calling this again is a no-op. Without fine-location permission nothing is registered
        // and no error is reported.
        if (listening || !hasLocationPermission()) return
        listening = true
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (provider !in locationManager.allProviders) continue
            if (location == null) {
                // Seeds a position before the first update arrives. GPS is checked first, so its
                // last fix wins and the network one is then skipped.
                locationManager.getLastKnownLocation(provider)?.let(locationListener::onLocationChanged)
            }
            // Updates are delivered on the main looper, so state changes here run on the same
            // thread as the onMain callbacks.
            locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper())
        }
    }

    fun stop() {
        if (!listening) return
        listening = false
        locationManager.removeUpdates(locationListener)
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            val now = SystemClock.elapsedRealtime()
            if (loc.provider == LocationManager.GPS_PROVIDER) {
                lastGpsFixAt = now
            } else if (now - lastGpsFixAt < 10_000) {
                // Netzwerk-Fixes sind ungenau — nur nutzen, wenn seit
                // 10 s kein GPS-Fix mehr kam.
                return
            }
            location = LatLng(loc.latitude, loc.longitude)
            // Unknown accuracy counts as 0, so such a fix is never treated as rough.
            accuracyM = if (loc.hasAccuracy()) loc.accuracy else 0f
            lastOwnFixAt = now
            // Converts m/s to km/h, e.g. 10 m/s gives 36 km/h.
            speedKmh = if (loc.hasSpeed()) loc.speed * 3.6f else 0f
            if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 1f) {
                bearing = loc.bearing
            }
            if (navigating) updateProgress()
            notifyChanged()
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    // --- Routenplanung ---

    /** Lädt die Route zum Ziel als Vorschau (ohne Führung). */
    fun previewRoute(place: Place, onDone: (Route?, String?) -> Unit) {
        val from = location
        if (from == null) {
            onDone(null, context.getString(R.string.no_location_for_route))
            return
        }
        // The old route is cleared and listeners are told before the async load, so the UI does
        // not keep showing the previous route.
        destination = place
        route = null
        navigating = false
        arrived = false
        notifyChanged()
        alternatives = emptyList()
        Io.run { Routing.routes(from, place.location) }.onMain(context) { routes, _ ->
            // Nutzer hat das Ziel inzwischen gewechselt → Vorschau nicht überschreiben
            if (destination !== place) return@onMain
            alternatives = routes ?: emptyList()
            route = routes?.firstOrNull()
            notifyChanged()
            onDone(route, if (route == null) context.getString(R.string.no_route) else null)
        }
    }

    /** Die Routen-Varianten der Vorschau (leer = keine Wahl). */
    fun getAlternatives(): List<Route> = alternatives

    /** Richtungswahl in der Vorschau: andere Variante wählen (vor der Führung). */
    fun selectRoute(index: Int) {
        // Once guidance runs, the chosen variant is locked.
        if (navigating) return
        alternatives.getOrNull(index)?.let {
            route = it
            notifyChanged()
        }
    }

    /** Startet die Live-Führung der bereits geladenen Vorschau-Route. */
    fun startNavigation() {
        if (route == null) return
        alternatives = emptyList()
        navigating = true
        arrived = false
        offRouteCount = 0
        offRouteBaselineM = 0.0
        // Progress is computed before notifying, so listeners see the first step right away.
        updateProgress()
        notifyChanged()
    }

    /** Beendet Führung und Route und verwirft die Auswahl. */
    fun stopNavigation() {
        navigating = false
        arrived = false
        rerouting = false
        route = null
        destination = null
        nextStep = null
        notifyChanged()
    }

    /** Verwirft nur die Vorschau (Zurückgehen vor der Führung). */
    fun clearPreview() {
        if (navigating) return
        route = null
        destination = null
        alternatives = emptyList()
        arrived = false
        notifyChanged()
    }

    // --- Fortschritt & Neuberechnung ---

    private fun updateProgress() {
        val r = route ?: return
        val p = location ?: return
        val progress = RouteProgress.compute(r, p)

        nextStep = progress.nextStep
        distanceToStepM = progress.distanceToStepM
        remainingDistanceM = progress.remainingDistanceM
        remainingTimeS = progress.remainingTimeS
        arrived = progress.arrived

        // Progress fields are updated even in preview, but off-route and wrong-way detection are
        // paused during a running reroute.
        if (!navigating || rerouting) return
        val recentlyRouted = SystemClock.elapsedRealtime() - lastRerouteAt < 8_000
        val roughFix = accuracyM > ROUGH_FIX_M

        // Die Abweichung zur Route nach einer Neuberechnung gilt als Grundwert;
        // erst 40 m darüber zählt sie als Abweichung. Zurück im Korridor
        // entfällt der Grundwert.
        if (progress.offRouteM <= OFF_ROUTE_M) offRouteBaselineM = 0.0
        // For example, a baseline of 100 m gives a threshold of 140 m. With no baseline the
        // threshold is 60 m.
        val offThreshold = maxOf(OFF_ROUTE_M, offRouteBaselineM + 40)
        // A rough fix also resets the counter, so three consecutive precise off-route fixes are
        // needed.
        if (roughFix || progress.offRouteM <= offThreshold) {
            offRouteCount = 0
        } else if (++offRouteCount >= 3 && !recentlyRouted) {
            reroute(p, manual = false)
        }

        // Komplett falsche Fahrtrichtung (mehr als 120° zur Routenrichtung) bei
        // zügiger Fahrt: erkennt U-Turns, die der Korridor nicht sieht.
        val heading = bearing
        if (heading != null && !roughFix && speedKmh > 15 && progress.offRouteM <= OFF_ROUTE_M) {
            // Clamps the index so that segment + 1 still points to a route point.
            val segment = progress.segmentIndex.coerceIn(0, r.points.size - 2)
            val routeBearing = Geo.bearing(r.points[segment], r.points[segment + 1])
            // Smallest angle between both directions, 0..180°. The +540 offsets the negative
            // result of %. For example, heading 10 and route 350: -340 → 200 → 200 - 180 = 20.
            val diff = abs(((heading - routeBearing) % 360 + 540) % 360 - 180)
            if (diff > 120) {
                // Needs four consecutive wrong-way fixes. Fixes that skip this check leave the
                // counter unchanged.
                if (++wrongWayCount >= 4 && !recentlyRouted) reroute(p, manual = false)
            } else {
                wrongWayCount = 0
            }
        }
    }

    /** Manuelle Neuberechnung; das Ergebnis ("new"/"same"/"failed") wird signalisiert. */
    fun rerouteNow() {
        if (!navigating || rerouting) return
        val from = location
        if (from == null) {
            // Ohne Position sofort als fehlgeschlagen melden
            rerouteResult = REROUTE_FAILED
            // The counter lets observers detect a new result even when the text matches the
            // previous one.
            rerouteSeq++
            notifyChanged()
            return
        }
        reroute(from, manual = true)
    }

    private fun reroute(from: LatLng, manual: Boolean) {
        // Without a destination nothing happens and rerouting stays false.
        val dest = destination ?: return
        rerouting = true
        offRouteCount = 0
        wrongWayCount = 0
        // Set at the start and again when the result arrives, so the 8 s cooldown runs from both.
        lastRerouteAt = SystemClock.elapsedRealtime()
        notifyChanged()

        // Fahrtrichtung nur mitgeben, wenn sie bei diesem Tempo verlässlich ist
        val heading = if (speedKmh > 10f) bearing else null
        val old = route
        Io.run { Routing.route(from, dest.location, heading) }.onMain(context) { newRoute, _ ->
            rerouting = false
            // Stale results, after a stop or a destination change, are dropped, but rerouting is
            // still cleared and listeners are notified.
            if (navigating && destination === dest) {
                rerouteResult = when {
                    newRoute == null -> REROUTE_FAILED
                    // Only manual reroutes can report "same". Automatic ones always take the new
                    // route.
                    manual && old != null && sameWay(old, newRoute) -> REROUTE_SAME
                    else -> {
                        route = newRoute
                        // Aktuelle Abweichung zur neuen Route als Grundwert merken
                        val pos = location
                        // The current offset to the new route becomes the baseline, so a position
                        // already beside it does not immediately trigger another reroute.
                        offRouteBaselineM = if (pos != null)
                            RouteProgress.compute(newRoute, pos).offRouteM else 0.0
                        updateProgress()
                        REROUTE_NEW
                    }
                }
                rerouteSeq++
                lastRerouteAt = SystemClock.elapsedRealtime()
            }
            notifyChanged()
        }
    }

    /** Deckungsgleicher Weg über die ersten ~3 km → "nichts Neues" melden. */
    private fun sameWay(old: Route, route: Route): Boolean {
        val follower = RouteFollower(old.points)
        var walked = 0.0
        var prev: LatLng? = null
        for (p in route.points) {
            prev?.let { walked += Geo.distanceM(it, p) }
            prev = p
            if (walked > 3_000.0) break
            val fix = follower.locate(p) ?: return false
            if (fix.offM > 25.0) return false
        }
        return true
    }

    companion object {
        const val REROUTE_NEW = "new"
        const val REROUTE_SAME = "same"
        const val REROUTE_FAILED = "failed"

        /** Ab dieser GPS-Ungenauigkeit wird die Abweichung nicht gewertet. */
        private const val ROUGH_FIX_M = 35f
        private const val OFF_ROUTE_M = 60.0
    }
}
