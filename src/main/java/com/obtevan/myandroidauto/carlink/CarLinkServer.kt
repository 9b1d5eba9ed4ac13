/*
 * Serves the car's HTTP API and media over NanoHTTPD. serve parses each request, hands /api/ calls
 * to api and routes other paths to handlers that stream content-provider files, Dropbox files,
 * photos or relayed web streams, adding a CORS header to every answer. api keeps a one-client
 * gate: hello checks the PIN when one is set and then the session's admit, and records the
 * caller's address; calls from any other address are refused with the reason hello gave. Byte
 * streams honour an open-ended Range header.
 */
package com.obtevan.myandroidauto.carlink

import android.content.ContentUris
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.video.YouTubeLinks
import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap

/**
 * The car's HTTP API on every address of the phone at [CarLinkService.PORT]: /api/{call} runs one
 * CarSession call with its parameters (query string or form) and answers JSON, and the media
 * paths the session hands out serve the tracks, art and photos.
 */
class CarLinkServer(private val context: CarLinkService, private val s: CarSession) : NanoHTTPD(CarLinkService.PORT) {
    /** The remote address hello last admitted, the one client whose calls drive the session. */
    @Volatile private var admitted: String? = null
    /** Why hello refused each remote address, for its later calls. */
    private val refusals = ConcurrentHashMap<String, String>()

    override fun serve(request: IHTTPSession): Response {
        // Form fields reach parameters only after parseBody; the map it fills with uploaded files
        // is discarded.
        if (request.method == Method.POST) request.parseBody(HashMap())
        // Only the first value of a repeated parameter is kept; a name with no value maps to an
        // empty string.
        val q = request.parameters.mapValues { it.value.firstOrNull().orEmpty() }
        // NanoHTTPD stores header names in lower case, hence the lower-case key.
        val range = request.headers["range"]
        val path = request.uri
        return try {
            when {
                path.startsWith("/api/") -> api(path.removePrefix("/api/"), q, request.remoteIpAddress)
                path.startsWith("/song/") -> local(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    path.removePrefix("/song/").toLong()), range)
                path.startsWith("/art/") -> local(Uri.parse("content://media/external/audio/albumart/" + path.removePrefix("/art/")), range)
                // getValue throws when url is missing, which the generic catch below answers with
                // a 400 JSON error.
                path == "/art" || path == "/relay" -> relay(q.getValue("url"), range)
                path == "/radio/stream" -> s.radioStreamUrl(q["track"])?.let { redirect(it) } ?: notFound()
                path == "/yt" -> YouTubeLinks.idFrom(q.getValue("link"))?.let { relay(YouTubeLinks.canonical(it), range) }
                    ?: newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "not a YouTube link")
                // A kept Dropbox file is served from local storage with range support; otherwise
                // the car is redirected to a temporary link.
                path == "/dbx" -> q.getValue("path").let { p ->
                    if (s.dropbox.isKept(p)) s.dropbox.localFile(p).let { bytes(it.inputStream(), it.length(),
                        URLConnection.guessContentTypeFromName(it.name) ?: "application/octet-stream", range) }
                    else redirect(s.dropbox.temporaryLink(p))
                }
                path == "/doc" -> local(Uri.parse(q.getValue("uri")), range)
                // Width defaults to 1280; a null image means not found.
                path.startsWith("/photos/") -> PhotoSource.image(context, path.removePrefix("/photos/").toInt(), q["w"]?.toInt() ?: 1280)
                    ?.let { newFixedLengthResponse(Response.Status.OK, "image/jpeg", it.inputStream(), it.size.toLong()) } ?: notFound()
                else -> notFound()
            }
        } catch (e: FileNotFoundException) {
            // Missing content, including a content URI that cannot be opened, answers 404 rather
            // than an error body.
            notFound()
        } catch (e: Exception) {
            // Any other failure, such as a bad number or a missing parameter, answers 400 with the
            // exception's message.
            json(JSONObject().put("ok", false).put("error", e.message ?: e.toString()), Response.Status.BAD_REQUEST)
        }.apply { addHeader("Access-Control-Allow-Origin", "*") }
    }

    private fun api(call: String, q: Map<String, String>, remote: String): Response {
        if (call == "hello") {
            // The car's own name, when sent, is what admit judges; the remote address is only the
            // fallback.
            val car = q["car"] ?: remote
            // A wrong PIN refuses before admit is asked; admit returns null to accept or a reason
            // to refuse.
            val refused = if (s.pin.isNotEmpty() && q["pin"] != s.pin) context.getString(R.string.wrong_pin) else s.admit(car)
            context.log(if (refused == null) "admitted $car" else "refused $car: $refused")
            // Admission moves the gate to this address, displacing any earlier client; a refusal
            // closes the gate only if this address held it.
            if (refused == null) { admitted = remote; refusals.remove(remote) }
            else { refusals[remote] = refused; if (admitted == remote) admitted = null }
            return if (refused == null) json(OK) else json(JSONObject().put("ok", false).put("error", refused), Response.Status.FORBIDDEN)
        }
        // Callers without a hello get their stored refusal, or a prompt to say hello.
        if (remote != admitted)
            return json(JSONObject().put("ok", false).put("error", refusals[remote] ?: "say hello first"), Response.Status.FORBIDDEN)
        s.touch()
        val out: Any = when (call) {
            "state" -> s.stateJson()
            "browse" -> JSONObject().put("items", s.browse(q["id"] ?: CarSession.ROOT_ID))
            "play" -> s.play(q.getValue("id"))
            "pause" -> s.pause()
            "resume" -> s.resume()
            "next" -> s.next()
            "previous" -> s.previous()
            "seek" -> s.seek(q.getValue("ms").toLong())
            "volume" -> { s.volume = q.getValue("value").toInt() }
            "mute" -> { s.muted = q["on"] != "false" }
            "shuffle" -> { s.shuffle = q["on"] != "false" }
            "repeat" -> { s.repeat = q.getValue("mode") }
            "output" -> s.setOutput(q.getValue("to"))
            "report" -> {
                // The buffering flag is stamped with the monotonic clock time at which it arrived.
                q["buffering"]?.let { s.carBuffering = it == "true"; s.carBufferingAt = SystemClock.elapsedRealtime() }
                // A fix is built only when lat is present, and then lon is required; speed
                // defaults to 0 and bearing is left out when absent.
                val fix = q["lat"]?.let {
                    JSONObject().put("lat", it.toDouble()).put("lon", q.getValue("lon").toDouble())
                        .put("speedKmh", q["speedKmh"]?.toDouble() ?: 0.0).apply { q["bearing"]?.let { b -> put("bearing", b.toDouble()) } }
                }
                // A missing epoch reads as -1, and missing position and duration as 0.
                s.report(q["positionMs"]?.toLong() ?: 0L, q["playing"] == "true", q["ended"] == "true",
                    q["epoch"]?.toInt() ?: -1, fix, q["durationMs"]?.toLong() ?: 0L)
            }
            "goodbye" -> { context.log("car ${s.carAddress} said goodbye"); s.carSaidGoodbye() }
            "tiles" -> JSONArray(s.tiles().map { (title, id) -> JSONObject().put("title", title).put("id", id) })
            "search" -> s.search(q.getValue("q"))
            "preview" -> s.preview(q["name"].orEmpty(), q.getValue("lat").toDouble(), q.getValue("lon").toDouble())
            "navigate" -> s.startNavigation()
            "stop-navigation" -> s.stopNavigation()
            "reroute" -> s.reroute()
            "clear-preview" -> s.clearPreview()
            "route" -> s.routeJson()
            "engine" -> {
                // Picking a car and toggling sound are both optional, so a bare call only reads
                // the engine state.
                q["car"]?.let { s.pickEngine(it.toInt()) }
                q["on"]?.let { s.setEngineSound(it == "true") }
                s.engineJson()
            }
            "log" -> CarLog.append(context, "car", q["level"] ?: "info", q["text"].orEmpty())
            "photos" -> PhotoSource.infoJson(context)
            else -> return notFound()
        }
        // Setters and actions yield Unit or other values; only JSON results are sent as they are,
        // anything else becomes ok true.
        return json(if (out is JSONObject || out is JSONArray) out else OK)
    }

    /**
     * A getter, so each answer gets a fresh object.
     */
    private val OK get() = JSONObject().put("ok", true)

    private fun json(body: Any, status: Response.Status = Response.Status.OK) =
        newFixedLengthResponse(status, "application/json", body.toString())

    private fun notFound() = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")

    /**
     * A 307 with an empty body; the car follows the Location header.
     */
    private fun redirect(to: String) = newFixedLengthResponse(Response.Status.TEMPORARY_REDIRECT, MIME_PLAINTEXT, "").apply { addHeader("Location", to) }

    /** A content:// file of the phone, from [range]'s start when the car asks for part of it. */
    private fun local(uri: Uri, range: String?): Response {
        // A null descriptor answers 404, as does a missing file, whose FileNotFoundException serve
        // maps to 404.
        val fd = context.contentResolver.openAssetFileDescriptor(uri, "r") ?: return notFound()
        return bytes(fd.createInputStream(), fd.length, context.contentResolver.getType(uri) ?: "application/octet-stream", range)
    }

    private fun bytes(input: InputStream, length: Long, type: String, range: String?): Response {
        // An unknown, negative length streams chunked and ignores any range.
        if (length < 0) return newChunkedResponse(Response.Status.OK, type, input)
        // Only the start of bytes=N- is read and any end is ignored; a start of 0 or at or past
        // the end gives the whole body with 200. E.g. bytes=1000- on 5000 bytes skips 1000 and
        // sends 4000.
        val from = range?.let { Regex("bytes=(\\d+)-").find(it) }?.groupValues?.get(1)?.toLong()?.takeIf { it in 1 until length }
            ?: return newFixedLengthResponse(Response.Status.OK, type, input, length).apply { addHeader("Accept-Ranges", "bytes") }
        var skipped = 0L
        // skip may move fewer bytes than asked, so it loops until the start is reached; a skip of
        // zero ends the loop.
        while (skipped < from) skipped += input.skip(from - skipped).takeIf { it > 0 } ?: break
        return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, type, input, length - from).apply {
            addHeader("Accept-Ranges", "bytes")
            // For the example above this reads bytes 1000-4999/5000.
            addHeader("Content-Range", "bytes $from-${length - 1}/$length")
        }
    }

    /** Passes an http(s) stream through to the car. */
    private fun relay(url: String, range: String?): Response {
        // Other schemes throw, which serve answers with a 400.
        require(url.startsWith("http://") || url.startsWith("https://")) { "not a web address" }
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 30_000
            // The car's Range goes upstream as it is, and the upstream Content-Range comes back,
            // so partial serving is left to the upstream.
            range?.let { setRequestProperty("Range", it) }
        }
        // Codes NanoHTTPD has no status for become 500.
        val status = Response.Status.lookup(c.responseCode) ?: Response.Status.INTERNAL_ERROR
        // Non-2xx answers carry only a text note, not the upstream body.
        if (c.responseCode !in 200..299) return newFixedLengthResponse(status, MIME_PLAINTEXT, "upstream answered ${c.responseCode}")
        val type = c.contentType ?: "application/octet-stream"
        // A known length gives a fixed-length reply, otherwise chunked; an upstream 206 stays 206.
        return (if (c.contentLengthLong >= 0) newFixedLengthResponse(status, type, c.inputStream, c.contentLengthLong)
            else newChunkedResponse(status, type, c.inputStream)).apply { c.getHeaderField("Content-Range")?.let { addHeader("Content-Range", it) } }
    }
}
