/*
 * Drives an Android Auto navigation screen: a MapRenderer paints the map onto the host's surface,
 * while a NavigationTemplate supplies the action strips and the info pane. Each NavEngine update
 * passes through engineListener, which copies engine state into the renderer via syncMap, redraws,
 * and invalidates so onGetTemplate rebuilds the pane. The `following` flag decides whether syncMap
 * moves the camera to the current position: panning and showRoute clear it, and recenter sets it.
 * The surface callback and engine listener are registered in onCreate and removed in onDestroy,
 * and engine.start() is reached only once location permission is held or granted.
 */
package com.obtevan.myandroidauto.nav

import android.Manifest
import android.graphics.Rect
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.TravelEstimate
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obtevan.myandroidauto.R
import java.util.TimeZone
import com.obtevan.myandroidauto.core.R as CoreR

/**
 * Background map screen: map rendered onto the car's navigation surface,
 * zoom / recenter controls on the map-action strip, and turn-by-turn
 * guidance shown via the navigation template info pane.
 */
class MapScreen(
    carContext: CarContext,
    private val engine: NavEngine,
) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * Holds the surface, size and camera state; nothing appears until draw() is called after a
     * change.
     */
    private val map = MapRenderer(carContext)
    /**
     * While true, syncMap puts the map center on the engine location and, during navigation,
     * forces NAVIGATION_ZOOM.
     */
    private var following = true

    /**
     * Order matters: the renderer must hold the new state before drawing, and invalidate then
     * rebuilds the template from the same engine state.
     */
    private val engineListener = NavEngine.Listener {
        syncMap()
        map.draw()
        invalidate()
    }

    init {
        // Observing its own lifecycle lets the onCreate and onDestroy overrides below follow the
        // Screen's lifecycle.
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(surfaceCallback)
        engine.addListener(engineListener)
        ensureLocationPermission()
    }

    /**
     * Undoes onCreate's registrations so a destroyed screen no longer receives engine or surface
     * callbacks.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        engine.removeListener(engineListener)
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(null)
    }

    /**
     * With permission already held, the engine starts at once; otherwise the host is asked, and
     * the engine starts only from the result callback.
     */
    private fun ensureLocationPermission() {
        if (engine.hasLocationPermission()) {
            engine.start()
            return
        }
        val permissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // A non-empty granted list is enough, so coarse location alone still starts the engine.
        // Invalidating in both branches lets the info pane leave or keep its location-needed
        // message.
        carContext.requestPermissions(permissions) { granted, _ ->
            if (granted.isNotEmpty()) {
                engine.start()
            } else {
                CarToast.makeText(carContext, R.string.location_needed, CarToast.LENGTH_LONG).show()
            }
            invalidate()
        }
    }

    /**
     * Copies state only and never draws, so each caller follows it with map.draw(). A null route
     * or destination clears that layer on the renderer.
     */
    private fun syncMap() {
        map.location = engine.location
        map.bearing = engine.bearing
        map.route = engine.route?.points
        map.destination = engine.destination?.location
        if (following) {
            engine.location?.let { map.center = it }
            if (engine.navigating) map.zoom = NAVIGATION_ZOOM
        }
    }

    private fun zoomBy(delta: Int) {
        // Clamped to 3..18, so zooming in at 18 stays at 18. While following during navigation,
        // the next engine update resets the zoom to NAVIGATION_ZOOM.
        map.zoom = (map.zoom + delta).coerceIn(3, 18)
        map.draw()
    }

    fun recenter() {
        following = true
        // When navigating, the syncMap call below sets NAVIGATION_ZOOM instead.
        if (!engine.navigating) map.zoom = IDLE_ZOOM
        syncMap()
        map.draw()
    }

    /** Frames the given route points on the map and stops following. */
    fun showRoute(points: List<LatLng>) {
        // Cleared before syncMap so that call keeps the fitted center and zoom instead of snapping
        // back to the current position.
        following = false
        map.fit(points)
        syncMap()
        map.draw()
    }

    /**
     * Rebuilt from engine state on every invalidate, so the trip action and info pane always match
     * the latest update.
     */
    override fun onGetTemplate(): Template {
        val builder = NavigationTemplate.Builder()

        // Top action strip: the trip action.
        builder.setActionStrip(
            ActionStrip.Builder().apply {
                if (engine.navigating) {
                    addAction(
                        Action.Builder()
                            .setTitle(carContext.getString(R.string.stop))
                            .setOnClickListener {
                                engine.stopNavigation()
                                // Restores following and the camera after the trip ends.
                                recenter()
                            }
                            .build(),
                    )
                } else {
                    addAction(
                        Action.Builder()
                            .setTitle(carContext.getString(R.string.search))
                            .setOnClickListener {
                                // Passes this MapScreen on to the search screen along with the
                                // engine.
                                screenManager.push(SearchScreen(carContext, engine, this@MapScreen))
                            }
                            .build(),
                    )
                }
            }.build(),
        )

        // Map controls live on the map-action strip.
        builder.setMapActionStrip(
            ActionStrip.Builder()
                .addAction(Action.PAN)
                .addAction(iconAction(CoreR.drawable.ic_zoom_in) { zoomBy(1) })
                .addAction(iconAction(CoreR.drawable.ic_zoom_out) { zoomBy(-1) })
                .addAction(iconAction(CoreR.drawable.ic_recenter) { recenter() })
                .build(),
        )

        // Leaving pan mode snaps the map back to following the current position.
        builder.setPanModeListener { inPanMode ->
            if (!inPanMode) recenter()
        }

        // Info pane: turn instruction + trip ETA while navigating.
        val step = engine.nextStep
        // Branch order sets priority: rerouting shows a loading pane before any step, and the
        // permission check comes before the GPS check so a missing permission is not reported as
        // waiting for a fix.
        when {
            engine.rerouting -> {
                builder.setNavigationInfo(RoutingInfo.Builder().setLoading(true).build())
            }
            engine.navigating && engine.route != null && step != null -> {
                // The travel estimate below is still set once arrived; only the step pane gives
                // way to the arrival message.
                if (engine.arrived) {
                    builder.setNavigationInfo(
                        MessageInfo.Builder(carContext.getString(R.string.arrived)).build(),
                    )
                } else {
                    builder.setNavigationInfo(
                        RoutingInfo.Builder()
                            .setCurrentStep(
                                Maneuvers.step(carContext, step),
                                Maneuvers.distance(engine.distanceToStepM),
                            )
                            .build(),
                    )
                }
                // Arrival time is now plus the remaining seconds in milliseconds; for example, 90
                // s remaining gives now + 90000 ms.
                builder.setDestinationTravelEstimate(
                    TravelEstimate.Builder(
                        Maneuvers.distance(engine.remainingDistanceM),
                        DateTimeWithZone.create(
                            System.currentTimeMillis() + (engine.remainingTimeS * 1000).toLong(),
                            TimeZone.getDefault(),
                        ),
                    )
                        .setRemainingTimeSeconds(engine.remainingTimeS.toLong())
                        .build(),
                )
            }
            !engine.hasLocationPermission() -> {
                builder.setNavigationInfo(
                    MessageInfo.Builder(carContext.getString(R.string.location_needed)).build(),
                )
            }
            engine.location == null -> {
                builder.setNavigationInfo(
                    MessageInfo.Builder(carContext.getString(R.string.waiting_for_gps)).build(),
                )
            }
            else -> {
                // Idle at a known position: nudge the driver toward search.
                builder.setNavigationInfo(
                    MessageInfo.Builder(carContext.getString(R.string.where_to))
                        .setText(carContext.getString(R.string.where_to_hint))
                        .build(),
                )
            }
        }

        return builder.build()
    }

    /**
     * Wraps a drawable resource as an icon-only map action that calls onClick when tapped.
     */
    private fun iconAction(iconRes: Int, onClick: () -> Unit): Action =
        Action.Builder()
            .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, iconRes)).build())
            .setOnClickListener { onClick() }
            .build()

    private val surfaceCallback = object : SurfaceCallback {
        override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
            // The surface size is stored before drawing so the first frame fits the new surface.
            map.surface = surfaceContainer.surface
            map.width = surfaceContainer.width
            map.height = surfaceContainer.height
            syncMap()
            map.draw()
        }

        override fun onVisibleAreaChanged(visibleArea: Rect) {
            map.visibleArea = visibleArea
            map.draw()
        }

        // The stable area is ignored; only the visible area reaches the renderer.
        override fun onStableAreaChanged(stableArea: Rect) = Unit

        override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
            // Later engine updates still call draw() while the surface is null.
            map.surface = null
        }

        override fun onScroll(distanceX: Float, distanceY: Float) {
            // Manual panning releases map following.
            following = false
            // Scroll distances go straight to the renderer as a pan offset.
            map.panBy(distanceX, distanceY)
            map.draw()
        }

        override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
            // Two-finger pinch: accumulate, step the zoom on threshold.
            scaleAccumulator *= scaleFactor
            // Scale factors multiply until a threshold is crossed. For example, 1.2 × 1.2 = 1.44 >
            // 1.4 zooms in one step, and 0.8 × 0.8 = 0.64 < 0.7 zooms out; the accumulator then
            // resets to 1.
            when {
                scaleAccumulator > 1.4f -> {
                    zoomBy(1)
                    scaleAccumulator = 1f
                }
                scaleAccumulator < 0.7f -> {
                    zoomBy(-1)
                    scaleAccumulator = 1f
                }
            }
        }
    }

    /**
     * Carries pinch progress across onScale calls; it is read and written only by the scale
     * callback.
     */
    private var scaleAccumulator = 1f

    private companion object {
        /**
         * Idle zoom is applied by recenter when not navigating; navigation zoom is forced by
         * syncMap while following a trip.
         */
        private const val IDLE_ZOOM = 15
        private const val NAVIGATION_ZOOM = 16
    }
}
