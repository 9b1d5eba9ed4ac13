package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface

/**
 * Stand-in for the Surface a car host lends a navigation app to draw its map on: under
 * Robolectric a real Surface's pixels cannot be read back, so this one's canvas draws onto
 * [bitmap].
 */
class CarSurface(val bitmap: Bitmap) : Surface(SurfaceTexture(0)) {
    override fun isValid() = true
    override fun lockCanvas(inOutDirty: Rect?) = Canvas(bitmap)
    override fun unlockCanvasAndPost(canvas: Canvas) {}
}
