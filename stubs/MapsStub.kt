package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Stand-in for Google Maps' link hosts: the short-link hosts (maps.app.goo.gl, goo.gl) answer a
 * redirect to the full maps URL of their code in [links] (one through the consent gate,
 * consent.google.com, as a visitor from the EU sees it), and a maps page (www.google.com,
 * maps.google.com, google.com) answers HTML whose script embeds, escaped as Google's does, a maps
 * URL with the pin of the gazetteer place (stubs/gazetteer.tsv) the page's path or q= names.
 */
object MapsStub {
    val links = mapOf(
        "/XhgvG5" to "https://www.google.com/maps/search/XHGV+G5",
        "/maps/Lalbagh" to "https://consent.google.com/ml?continue=" +
            URLEncoder.encode("https://www.google.com/maps/place/Lalbagh+Botanical+Garden", "UTF-8") + "&gl=DE",
    )

    fun short(ex: HttpExchange) {
        links[ex.requestURI.path]?.let { Stubs.redirect(ex, it) } ?: Stubs.reply(ex, 404, "Not Found", "text/plain")
    }

    fun page(ex: HttpExchange) {
        val named = Regex("/maps/(?:place|search)/([^/@]+)").find(ex.requestURI.rawPath)?.groupValues?.get(1)
            ?.let { URLDecoder.decode(it, "UTF-8") } ?: Stubs.query(ex)["q"].orEmpty()
        val place = GeocoderStub.places.firstOrNull { it.name.isNotEmpty() && it.name.equals(named.trim(), true) }
        val embedded = place?.let {
            "https:\\/\\/www.google.com\\/maps\\/place\\/${it.name.replace(' ', '+')}\\/data\\u003d!4m2!3m1!3d${it.lat}!4d${it.lon}"
        }.orEmpty()
        Stubs.reply(ex, 200, "<html><script>window.APP_INITIALIZATION_STATE=[[\"$embedded\"]]</script></html>", "text/html")
    }
}
