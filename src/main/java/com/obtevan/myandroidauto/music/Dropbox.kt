/*
 * Connects one user's Dropbox account to the app and keeps the sign-in state in private shared
 * preferences. Sign-in runs signInUrl and then finishSignIn with the returned code. After that,
 * accessToken renews the short-lived token from the stored refresh token, and api attaches it to
 * JSON calls. list and search keep only folders and audio files. keepFolder downloads through
 * temporaryLink into the app's files directory, where localFile, isKept, keptCount and
 * unkeepFolder find or delete them.
 */
package com.obtevan.myandroidauto.music

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.obtevan.myandroidauto.Http
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import org.json.JSONObject

/**
 * Dropbox connection with PKCE sign-in, for listing, searching and keeping audio files.
 */
class Dropbox(context: Context) {

    private val prefs = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE)
    private val keepDir = File(context.filesDir, "dropbox")
    /** path -> (temporary download link, expires) */
    private val links = HashMap<String, Pair<String, Long>>()

    /**
     * A missing or blank stored key falls back to the built-in default, so this getter never
     * returns null.
     */
    val appKey: String get() = prefs.getString("appkey", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_APP_KEY
    fun setAppKey(key: String) = prefs.edit().putString("appkey", key.trim()).apply()
    val isConfigured get() = appKey.isNotBlank()
    /**
     * Being signed in depends only on the refresh token; the access token may be missing or
     * expired.
     */
    val isSignedIn get() = prefs.contains("refresh")
    val accountName: String? get() = prefs.getString("account", null)
    /** The home folder, kept across sign-out. */
    var homePath: String
        get() = prefs.getString("home", "") ?: ""
        set(value) = prefs.edit().putString("home", value).apply()

    /** The app key, refresh token, home folder and account for the laptop; null when not signed in. */
    fun laptopSignIn(): JSONObject? {
        val refresh = prefs.getString("refresh", null) ?: return null
        return JSONObject().put("appKey", appKey).put("refresh", refresh).put("home", homePath).put("account", accountName ?: "")
    }

    fun signInUrl(): String {
        // 48 random bytes encode to a 64-character URL-safe verifier. It is stored for
        // finishSignIn, and calling this again replaces it, so only the newest URL's code can
        // complete sign-in.
        val bytes = ByteArray(48).also { SecureRandom().nextBytes(it) }
        val verifier = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        prefs.edit().putString("verifier", verifier).apply()
        // The challenge is the base64url, unpadded SHA-256 of the verifier, as the S256 method
        // requires; token_access_type=offline asks for a refresh token.
        val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        return "https://www.dropbox.com/oauth2/authorize?client_id=$appKey&response_type=code" +
                "&redirect_uri=${URLEncoder.encode(REDIRECT, "UTF-8")}" +
                "&code_challenge=$challenge&code_challenge_method=S256&token_access_type=offline"
    }

    fun finishSignIn(code: String) {
        // Throws IllegalStateException if signInUrl was never called or an earlier finishSignIn
        // already removed the verifier.
        val verifier = prefs.getString("verifier", null) ?: error("Sign-in was not started")
        val token = JSONObject(Http.postForm("https://api.dropboxapi.com/oauth2/token", mapOf(
            "code" to code, "grant_type" to "authorization_code", "client_id" to appKey,
            "redirect_uri" to REDIRECT, "code_verifier" to verifier)))
        // The expiry is set one minute early: with the default 14400 seconds, the token counts as
        // expired after 3 h 59 min. The verifier is removed so the same code cannot be exchanged
        // twice.
        prefs.edit().putString("refresh", token.getString("refresh_token"))
            .putString("access", token.getString("access_token"))
            .putLong("expires", System.currentTimeMillis() + token.optLong("expires_in", 14400) * 1000 - 60_000)
            .remove("verifier").apply()
        // Runs after the tokens are saved, because api reads them through accessToken; a failure
        // here leaves sign-in in place.
        try {
            val account = JSONObject(api("users/get_current_account", null))
            prefs.edit().putString("account", account.optJSONObject("name")?.optString("display_name") ?: account.optString("email")).apply()
        } catch (e: Exception) { /* the account name is left unset */ }
    }

    fun signOut() {
        val keepHome = homePath
        val appKey = prefs.getString("appkey", null)
        // Reads the raw stored key rather than appKey, so the default is never written; putString
        // with null leaves the key absent.
        prefs.edit().clear().putString("home", keepHome).putString("appkey", appKey).apply()
    }

    private fun accessToken(): String {
        val refresh = prefs.getString("refresh", null) ?: error("Not signed in to Dropbox")
        val cached = prefs.getString("access", null)
        // Reuses the cached token until its stored expiry, then refreshes and writes the new
        // expiry; the stored refresh token is kept unchanged.
        if (cached != null && System.currentTimeMillis() < prefs.getLong("expires", 0)) return cached
        val token = JSONObject(Http.postForm("https://api.dropboxapi.com/oauth2/token", mapOf(
            "grant_type" to "refresh_token", "refresh_token" to refresh, "client_id" to appKey)))
        val fresh = token.getString("access_token")
        prefs.edit().putString("access", fresh)
            .putLong("expires", System.currentTimeMillis() + token.optLong("expires_in", 14400) * 1000 - 60_000).apply()
        return fresh
    }

    /**
     * A null body is sent as the literal JSON null for endpoints that take no arguments.
     * accessToken is evaluated on every call and may trigger a refresh.
     */
    private fun api(endpoint: String, body: JSONObject?): String =
        Http.post("https://api.dropboxapi.com/2/$endpoint", body?.toString() ?: "null",
            "application/json", mapOf("Authorization" to "Bearer ${accessToken()}"))

    data class Entry(val name: String, val path: String, val isDir: Boolean)

    /** Folders and audio files directly inside [path], folders first, then by name. */
    fun list(path: String): List<Entry> {
        val out = mutableListOf<Entry>()
        // Pages through list_folder, up to 2000 entries per page, following the cursor while
        // has_more is true.
        var page = JSONObject(api("files/list_folder", JSONObject().put("path", path).put("limit", 2000)))
        while (true) {
            val entries = page.optJSONArray("entries") ?: break
            for (i in 0 until entries.length()) {
                val e = entries.getJSONObject(i)
                val isDir = e.optString(".tag") == "folder"
                val name = e.optString("name")
                // Takes the lowercased text after the last dot, so "Song.MP3" gives "mp3" and is
                // kept; a name without a dot gives "" and is dropped.
                if (isDir || name.substringAfterLast('.', "").lowercase() in AUDIO_EXT)
                    // path_lower is stored as the path, so later API calls and local file names
                    // use the lowercase form.
                    out.add(Entry(name, e.optString("path_lower"), isDir))
            }
            if (!page.optBoolean("has_more")) break
            page = JSONObject(api("files/list_folder/continue",
                JSONObject().put("cursor", page.getString("cursor"))))
        }
        // false sorts before true, so folders come first; a folder "b" and a file "A.mp3" sort as
        // b, A.mp3.
        return out.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() }))
    }

    /** Audio files whose names match [query], beneath [path] (empty = no path restriction), capped at 50. */
    fun search(query: String, path: String): List<Entry> {
        // Matches file names only, counts live files only, and returns at most 50 hits before
        // filtering.
        val options = JSONObject().put("max_results", 50).put("file_status", "active").put("filename_only", true)
        if (path.isNotEmpty()) options.put("path", path)
        val body = JSONObject(api("files/search_v2", JSONObject().put("query", query).put("options", options)))
        val matches = body.optJSONArray("matches") ?: return emptyList()
        return (0 until matches.length()).mapNotNull { i ->
            val meta = matches.getJSONObject(i).optJSONObject("metadata")?.optJSONObject("metadata")
            if (meta != null && meta.optString(".tag") == "file" &&
                meta.optString("name").substringAfterLast('.', "").lowercase() in AUDIO_EXT)
                Entry(meta.optString("name"), meta.optString("path_lower"), false) else null
        }.sortedBy { it.name.lowercase() }
    }

    /**
     * Leading slashes are trimmed so the path resolves under keepDir: "/music/a.mp3" becomes
     * dropbox/music/a.mp3 in filesDir.
     */
    fun localFile(path: String) = File(keepDir, path.trimStart('/'))
    /**
     * An empty file counts as not kept, so it is downloaded again.
     */
    fun isKept(path: String): Boolean { val f = localFile(path); return f.exists() && f.length() > 0 }

    /** Downloads every audio file directly inside [path] that isn't already here. Returns how many were fetched. */
    fun keepFolder(path: String): Int {
        var fetched = 0
        for (entry in list(path)) {
            // Subfolders are skipped, not walked into.
            if (entry.isDir || isKept(entry.path)) continue
            val target = localFile(entry.path)
            target.parentFile?.mkdirs()
            // Downloads into a .part file and renames it only when complete, so an interrupted
            // download never counts as kept.
            val temp = File(target.path + ".part")
            val connection = (URL(temporaryLink(entry.path)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 60_000 }
            try {
                // A non-2xx status throws and ends the whole loop; files fetched before it stay on
                // disk.
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                connection.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
            } finally { connection.disconnect() }
            // If the rename fails, the temp file is deleted and not counted.
            if (!temp.renameTo(target)) temp.delete() else fetched++
        }
        return fetched
    }

    /** Deletes the files kept directly inside [path]. */
    fun unkeepFolder(path: String) {
        // Deletes only plain files in that folder, leftover .part files included; subfolders and
        // their contents remain.
        localFile(path).listFiles()?.forEach { if (it.isFile) it.delete() }
    }

    /**
     * Partial downloads are not counted; a missing folder makes listFiles return null and gives 0.
     */
    fun keptCount(path: String): Int =
        localFile(path).listFiles()?.count { it.isFile && !it.name.endsWith(".part") } ?: 0

    /** The file at [path] as text; null when it does not exist. */
    fun downloadText(path: String): String? = try {
        // The path travels as JSON in the Dropbox-API-Arg header, and the request body is empty.
        Http.post("https://content.dropboxapi.com/2/files/download", "", "text/plain; charset=utf-8",
            mapOf("Authorization" to "Bearer ${accessToken()}",
                "Dropbox-API-Arg" to JSONObject().put("path", path).toString()))
    } catch (e: java.io.IOException) {
        // A missing file is recognised only by "not_found" in the exception message; any other
        // IOException propagates.
        if (e.message?.contains("not_found") == true) null else throw e
    }

    fun uploadText(path: String, text: String) {
        // Overwrite mode replaces an existing file, and mute suppresses change notifications to
        // the user.
        Http.post("https://content.dropboxapi.com/2/files/upload", text, "application/octet-stream",
            mapOf("Authorization" to "Bearer ${accessToken()}",
                "Dropbox-API-Arg" to JSONObject().put("path", path).put("mode", "overwrite").put("mute", true).toString()))
    }

    /**
     * Synchronized so concurrent callers do not read and write the links map at the same time.
     */
    @Synchronized
    fun temporaryLink(path: String): String {
        links[path]?.let { (link, until) -> if (System.currentTimeMillis() < until) return link }
        val link = JSONObject(api("files/get_temporary_link", JSONObject().put("path", path))).getString("link")
        // A link is reused for three hours (10,800,000 ms) after it is fetched, then fetched
        // again.
        links[path] = link to (System.currentTimeMillis() + 3 * 3_600_000L)
        return link
    }

    companion object {
        private const val DEFAULT_APP_KEY = "YOUR_DROPBOX_APP_KEY"
        /**
         * Compared against lowercased extensions, so entries here must be lowercase.
         */
        private val AUDIO_EXT = setOf("mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "wma", "mp4", "3gp")
        /**
         * The authorize URL and the token exchange both send this value, and they must match.
         */
        const val REDIRECT = "mycarconnect://dropbox"

        /** Strips the extension from "My Album/01 - The Track.mp3". */
        fun title(name: String) = name.substringBeforeLast('.').ifEmpty { name }

        /**
         * Uri.encode also escapes slashes, so a whole path fits in one URI segment; decodePath
         * reverses it.
         */
        fun encodePath(path: String): String = Uri.encode(path)
        fun decodePath(encoded: String): String = Uri.decode(encoded)
    }
}
