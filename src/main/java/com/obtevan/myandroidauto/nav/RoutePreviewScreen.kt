/*
 * Previews the route to a chosen place in the car app. On construction it asks the engine for a
 * route; the callback fills three state fields and calls invalidate. onGetTemplate switches on
 * that state: a loading panel until the answer arrives, then a filled preview when there is a
 * route, or else a message screen. Start begins guidance and returns to the root screen, and the
 * engine's preview is cleared when this screen's lifecycle is destroyed.
 */
package com.obtevan.myandroidauto.nav

import android.text.SpannableString
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.DurationSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obtevan.myandroidauto.R

/**
 * Shown once a destination is chosen: the route line is drawn on the map
 * behind this panel and the Start button begins guidance. Leaving the screen
 * clears the preview.
 */
class RoutePreviewScreen(
    carContext: CarContext,
    private val engine: NavEngine,
    private val mapScreen: MapScreen,
    private val place: Place,
) : Screen(carContext), DefaultLifecycleObserver {

    private var loading = true
    private var route: Route? = null
    private var error: String? = null

    init {
        lifecycle.addObserver(this)
        // The callback sets all three fields before invalidate, so the next onGetTemplate sees a
        // consistent state. A null result with a null error falls through to the no_route message.
        engine.previewRoute(place) { result, err ->
            loading = false
            route = result
            error = err
            if (result != null) mapScreen.showRoute(result.points)
            invalidate()
        }
    }

    /**
     * Called through the observer added in init.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        engine.clearPreview()
    }

    override fun onGetTemplate(): Template {
        val r = route
        if (loading || r != null) {
            val builder = RoutePreviewNavigationTemplate.Builder()
                .setTitle(place.name)
                .setHeaderAction(Action.BACK)
            // Still waiting for the engine's answer.
            if (r == null) return builder.setLoading(true).build()

            val duration = Instructions.durationText(r.durationS)
            val summary = SpannableString(carContext.getString(
                R.string.route_summary,
                Instructions.distanceText(r.distanceM),
                duration,
            ))
            // The template takes only rows with a duration (or distance) span; it marks that text.
            val at = summary.lastIndexOf(duration)
            summary.setSpan(DurationSpan.create(r.durationS.toLong()), at, at + duration.length, 0)
            // The first non-blank road name among the steps, in travel order. With none, the row
            // has only its title.
            val via = r.steps.map { it.road }.firstOrNull { it.isNotBlank() }
            val row = Row.Builder()
                .setTitle(summary)
                .apply { if (via != null) addText(carContext.getString(R.string.via, via)) }
                .build()
            builder.setItemList(
                ItemList.Builder().setOnSelectedListener { }.addItem(row).build()
            )
            builder.setNavigateAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.start))
                    .setOnClickListener {
                        engine.startNavigation()
                        mapScreen.recenter()
                        screenManager.popToRoot()
                    }
                    .build()
            )
            return builder.build()
        }
        // Reached only once loading has ended without a route. The engine's error text takes
        // precedence over the generic no_route string.
        return MessageTemplate.Builder(error ?: carContext.getString(R.string.no_route))
            .setTitle(place.name)
            .setHeaderAction(Action.BACK)
            .build()
    }
}
