package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/**
 * The phone's map, declared in layouts by its class name: [MapPainter] drawn over the whole
 * view. Screens set it through [renderer] and call [invalidate] to show the changes.
 */
class TileMapView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val painter = MapPainter(context) { invalidate() }
    val renderer = Renderer()

    inner class Renderer {
        val bearing: Float? get() = painter.bearing
        fun setRoute(points: List<LatLng>?) { painter.route = points }
        fun setRouteParts(parts: List<Int>) { painter.parts = parts }
        fun setDestination(place: LatLng?) { painter.destination = place }
        fun setLocation(here: LatLng?) { painter.location = here }
        fun setCenter(center: LatLng) { painter.center = center }
        fun setZoom(zoom: Int) { painter.zoom = zoom }
        fun setBearing(degrees: Float?) { painter.bearing = degrees }

        /** Centres [points] at the largest zoom that shows them all; call it once the view has a size. */
        fun fit(points: List<LatLng>) = painter.fit(points, Rect(0, 0, width, height))
    }

    override fun onDraw(canvas: Canvas) = painter.draw(canvas, width, height, Rect(0, 0, width, height))
}
