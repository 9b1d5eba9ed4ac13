package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Rect
import android.view.Surface

/**
 * The map on the car's navigation surface: [MapPainter] drawn onto [surface] ([width] by [height]
 * pixels) with [center] in the middle of [visibleArea], the part no template covers (the whole
 * surface until the host reports it). Takes the car's context.
 */
class MapRenderer(context: Context) {
    private val painter = MapPainter(context) { draw() }
    var location: LatLng? by painter::location
    var bearing: Float? by painter::bearing
    var route: List<LatLng>? by painter::route
    var destination: LatLng? by painter::destination
    var center: LatLng by painter::center
    var zoom: Int by painter::zoom
    var surface: Surface? = null
    var width = 0
    var height = 0
    var visibleArea: Rect? = null

    private val area get() = visibleArea ?: Rect(0, 0, width, height)

    /** Centres [points] in the visible area at the largest zoom that shows them all. */
    fun fit(points: List<LatLng>) = painter.fit(points, area)

    /** Moves the centre by [dx], [dy] screen pixels, as a scroll does. */
    fun panBy(dx: Float, dy: Float) = painter.panBy(dx, dy)

    /** Draws the map onto the surface; does nothing without a valid one. */
    fun draw() {
        val s = surface?.takeIf { it.isValid } ?: return
        val canvas = s.lockCanvas(null)
        try {
            painter.draw(canvas, width, height, area)
        } finally {
            s.unlockCanvasAndPost(canvas)
        }
    }
}
