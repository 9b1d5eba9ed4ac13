/*
 * Draws the map into real bitmaps, with NATIVE graphics, and checks pixels at chosen offsets.
 * TileMapView and MapRenderer are both expected to paint tiles, route, pin and location marker. at
 * converts a pixel offset from here at zoom 16 into a LatLng through Geo's world coordinates, so
 * expected pixels are the centre plus that offset. isTile recognises a tile by TileStub's colours.
 */
package com.obtevan.myandroidauto.nav

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import com.obtevan.myandroidauto.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.CarSurface
import stubs.Stubs
import stubs.TileStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapDrawingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val here = LatLng(12.97, 77.59)

    /** The point [dx], [dy] pixels from [here] at zoom 16. */
    private fun at(dx: Int, dy: Int) =
        LatLng(Geo.latFromWorldY(Geo.worldY(here.lat, 16) + dy, 16), Geo.lonFromWorldX(Geo.worldX(here.lon, 16) + dx, 16))

    /**
     * The mask drops alpha so only the RGB is compared with the tile colours.
     */
    private fun Bitmap.isTile(x: Int, y: Int) = getPixel(x, y) and 0xFFFFFF in setOf(TileStub.LIGHT, TileStub.DARK)

    /**
     * The renderer paints onto a CarSurface over the bitmap, sized to match it.
     */
    private fun renderer(bitmap: Bitmap) = MapRenderer(app).apply {
        surface = CarSurface(bitmap)
        width = bitmap.width
        height = bitmap.height
    }

    @Test
    fun tileMapViewDrawsTilesRoutePinAndLocation() {
        Stubs.start()
        // A 200×200 layout puts here at pixel (100, 100).
        val view = TileMapView(app).apply { layout(0, 0, 200, 200) }
        view.renderer.run {
            setCenter(here)
            setZoom(16)
            // This route runs along row 50, from x 20 to x 180.
            setRoute(listOf(at(-80, -50), at(80, -50)))
            setDestination(at(60, 50))
            setLocation(here)
        }
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Tiles arrive asynchronously, so the view is redrawn until a tile pixel shows.
        waitFor { view.draw(Canvas(bitmap)); bitmap.isTile(30, 160) }
        assertEquals(MapPainter.ROUTE, bitmap.getPixel(100, 50))
        assertEquals(MapPainter.PIN, bitmap.getPixel(160, 130))        // the pin's head, above the place
        // The marker's tip is 6 px above the centre.
        assertEquals(MapPainter.MARKER, bitmap.getPixel(100, 94))      // no bearing: pointing north
    }

    @Test
    fun mapRendererDrawsOntoTheSurfaceAsTilesArrive() {
        Stubs.start()
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        val map = renderer(bitmap)
        map.visibleArea = Rect(100, 0, 300, 200)                       // the centre is drawn at (200, 100)
        map.center = here
        map.zoom = 16
        map.route = listOf(at(-80, -50), at(80, -50))
        map.location = here
        map.bearing = 90f
        map.draw()
        waitFor { bitmap.isTile(30, 160) }
        // With the centre at (200, 100) the route spans x 120 to 280 on row 50.
        assertEquals(MapPainter.ROUTE, bitmap.getPixel(160, 50))
        // A bearing of 90 moves the tip 6 px east of the centre.
        assertEquals(MapPainter.MARKER, bitmap.getPixel(206, 100))      // turned east
    }

    @Test
    fun fitAndPanFollowTheVisibleAreaAndTheZoom() {
        val map = renderer(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        map.visibleArea = Rect(200, 0, 400, 200)
        // 150 × 80 pixels at zoom 16 fit the 200-pixel area with a margin; 300 × 160 at 17 do not.
        map.fit(listOf(at(-75, 40), at(75, -40), at(10, 0)))
        assertEquals(16, map.zoom)
        // The box spans x −75..75 and y −40..40, so its middle is here; the third point lies
        // inside it.
        assertEquals(here.lat, map.center.lat, 1e-9)
        assertEquals(here.lon, map.center.lon, 1e-9)

        map.zoom = 17
        // panBy shifts the centre by screen pixels at the current zoom, in world coordinates.
        map.panBy(100f, -50f)
        assertEquals(Geo.worldX(here.lon, 17) + 100, Geo.worldX(map.center.lon, 17), 1e-6)
        assertEquals(Geo.worldY(here.lat, 17) - 50, Geo.worldY(map.center.lat, 17), 1e-6)
    }

    @Test
    fun aRoutePartStartDrawsNoLineAcrossTheJoin() {
        val view = TileMapView(app).apply { layout(0, 0, 200, 200) }
        view.renderer.run {
            setCenter(here)
            setZoom(16)
            setRoute(listOf(at(-80, -60), at(-20, -60), at(20, 60), at(80, 60)))
            // A part starting at index 2 leaves out the segment from (80, 40) to (120, 160).
            setRouteParts(listOf(2))
        }
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        assertEquals(MapPainter.ROUTE, bitmap.getPixel(50, 40))
        assertEquals(MapPainter.ROUTE, bitmap.getPixel(150, 160))
        assertNotEquals(MapPainter.ROUTE, bitmap.getPixel(100, 100))   // on the line from the 2nd point to the 3rd
        view.renderer.setRouteParts(emptyList())
        view.draw(Canvas(bitmap))
        // With no parts the route is one line again, through the centre.
        assertEquals(MapPainter.ROUTE, bitmap.getPixel(100, 100))
    }

    @Test
    fun aTileThatFailsIsFetchedAgainLater() {
        Stubs.start()
        // Only the first tile request fails.
        TileStub.failNext = 1
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        val map = renderer(bitmap)
        map.center = LatLng(0.0, 0.0)
        map.zoom = 0                                                   // the one tile of the world
        map.draw()
        // Nothing draws again from here but the map itself.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); bitmap.isTile(10, 10) }
        // Zero shows the failure was used up and the tile came from a second request.
        assertEquals(0, TileStub.failNext)
    }
}
