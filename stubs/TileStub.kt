/*
 * Matches z/x/y.png paths, spends queued failNext 503s even on out-of-range tiles, then serves
 * one-colour squares.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

/**
 * Stand-in for the OpenStreetMap tile server (tile.openstreetmap.org/{z}/{x}/{y}.png): each tile
 * is a 256-pixel PNG of one plain colour, [LIGHT] or [DARK] alternating like a chessboard so
 * panning shows. A test sets [failNext] to have that many requests answered 503 first.
 */
object TileStub {
    const val LIGHT = 0xE8E4D8
    const val DARK = 0xC8D8C0
    @Volatile var failNext = 0

    fun handle(ex: HttpExchange) {
        val (z, x, y) = Regex("/(\\d+)/(\\d+)/(\\d+)\\.png").matchEntire(ex.requestURI.path)?.destructured
            ?: return Stubs.reply(ex, 404, "")
        if (failNext > 0) {
            failNext--
            return Stubs.reply(ex, 503, "")
        }
        if (x.toLong() >= 1L shl z.toInt() || y.toLong() >= 1L shl z.toInt()) return Stubs.reply(ex, 404, "")
        Stubs.reply(ex, 200, Stubs.image(if ((x.toLong() + y.toLong()) % 2 == 0L) LIGHT else DARK, 256), "image/png")
    }
}
