package com.obtevan.myandroidauto

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Blocking HTTP calls for background threads. A non-2xx answer throws an IOException that
 *  carries the status and the body. */
object Http {
    private fun open(url: String, method: String = "GET"): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "MyAndroidAuto/1.0")
        }

    private fun HttpURLConnection.body(): ByteArray {
        try {
            val code = responseCode
            if (code !in 200..299) {
                val body = errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw IOException("HTTP $code: $body")
            }
            return inputStream.use { it.readBytes() }
        } finally { disconnect() }
    }

    private fun HttpURLConnection.text(): String = body().toString(Charsets.UTF_8)

    fun get(url: String): String = open(url).text()

    /** The body of [url] as bytes, such as an image. */
    fun bytes(url: String): ByteArray = open(url).body()

    fun post(url: String, body: String, contentType: String, headers: Map<String, String> = emptyMap()): String =
        open(url, "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", contentType)
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            outputStream.use { it.write(body.toByteArray()) }
        }.text()

    fun postForm(url: String, fields: Map<String, String>): String =
        post(url, fields.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }, "application/x-www-form-urlencoded")

    /** The address [url] leads to after its redirects. */
    fun finalUrl(url: String): String {
        var current = url
        repeat(10) {
            val c = open(current).apply { instanceFollowRedirects = false }
            try {
                val location = c.getHeaderField("Location")
                if (c.responseCode !in 300..399 || location == null) return current
                current = URL(URL(current), location).toString()
            } finally { c.disconnect() }
        }
        return current
    }
}
