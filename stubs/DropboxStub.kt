package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/**
 * Stand-in for Dropbox (www.dropbox.com sign-in, api.dropboxapi.com, content.dropboxapi.com),
 * serving the local folder [root] as the account's files. Sign-in is not rebuilt: the authorize
 * page signs the one stub account in at once and redirects with a code bound to the PKCE
 * challenge; oauth2/token checks the verifier or a refresh token and hands out access tokens,
 * which every other call must carry. Listing pages [PAGE] entries at a time.
 */
object DropboxStub {
    var root = File("target/stub-dropbox")
    const val PAGE = 3
    private val codes = HashMap<String, String>()          // code -> challenge
    private val refreshTokens = HashSet<String>()
    private val accessTokens = HashSet<String>()
    private val links = HashMap<String, File>()
    /** Requests per endpoint, so tests can tell what the app asked for. */
    val calls = HashMap<String, Int>()

    @Synchronized fun authorize(ex: HttpExchange) {
        val q = Stubs.query(ex)
        val redirect = q["redirect_uri"] ?: return Stubs.reply(ex, 400, "redirect_uri missing", "text/plain")
        if (q["client_id"].isNullOrBlank() || q["code_challenge_method"] != "S256")
            return Stubs.redirect(ex, "$redirect?error=invalid_request&error_description=Bad+sign-in+request")
        val code = token()
        codes[code] = q.getValue("code_challenge")
        Stubs.redirect(ex, "$redirect?code=$code")
    }

    @Synchronized fun api(ex: HttpExchange) {
        val endpoint = ex.requestURI.path.removePrefix("/2/").removePrefix("/")
        calls.merge(endpoint, 1, Int::plus)
        val body = ex.requestBody.readBytes().decodeToString()
        if (endpoint == "oauth2/token") return token(ex, Stubs.form(body))
        if (!authorized(ex)) return
        val args = if (body.isBlank() || body == "null") JSONObject() else JSONObject(body)
        val out: Any = when (endpoint) {
            "users/get_current_account" -> JSONObject().put("account_id", "dbid:stub")
                .put("name", JSONObject().put("display_name", "Stub Driver")).put("email", "driver@example.com")
            "files/list_folder" -> {
                val dir = file(args.optString("path"))
                if (!dir.isDirectory) return notFound(ex)
                page(dir.listFiles()!!.sortedBy { it.name }, 0)
            }
            "files/list_folder/continue" -> {
                val (path, from) = String(Base64.getDecoder().decode(args.getString("cursor"))).split('\n')
                page(file(path).listFiles()!!.sortedBy { it.name }, from.toInt())
            }
            "files/search_v2" -> {
                val words = args.getString("query").lowercase().split(' ').filter { it.isNotEmpty() }
                val under = file(args.optJSONObject("options")?.optString("path").orEmpty())
                JSONObject().put("has_more", false).put("matches", JSONArray(under.walkTopDown()
                    .filter { f -> f != under && words.all { it in f.name.lowercase() } }
                    .map { JSONObject().put("metadata", JSONObject().put(".tag", "metadata").put("metadata", meta(it))) }.toList()))
            }
            "files/get_temporary_link" -> {
                val f = file(args.getString("path"))
                if (!f.isFile) return notFound(ex)
                val id = token().also { links[it] = f }
                JSONObject().put("metadata", meta(f)).put("link", "https://content.dropboxapi.com/temp/$id")
            }
            else -> return Stubs.reply(ex, 400, "Unknown endpoint $endpoint", "text/plain")
        }
        Stubs.reply(ex, 200, out)
    }

    @Synchronized fun content(ex: HttpExchange) {
        val endpoint = ex.requestURI.path.removePrefix("/2/")
        calls.merge(endpoint, 1, Int::plus)
        if (endpoint.startsWith("/temp/")) return links[endpoint.removePrefix("/temp/")]
            ?.let { Stubs.reply(ex, 200, it.readBytes(), "application/octet-stream") } ?: Stubs.reply(ex, 404, "")
        if (!authorized(ex)) return
        val arg = JSONObject(ex.requestHeaders.getFirst("Dropbox-API-Arg") ?: "{}")
        val f = file(arg.optString("path"))
        when (endpoint) {
            "files/download" -> if (f.isFile) {
                ex.responseHeaders.set("Dropbox-API-Result", meta(f).toString())
                Stubs.reply(ex, 200, f.readBytes(), "application/octet-stream")
            } else notFound(ex)
            "files/upload" -> {
                f.parentFile.mkdirs()
                f.writeBytes(ex.requestBody.readBytes())
                Stubs.reply(ex, 200, meta(f))
            }
            else -> Stubs.reply(ex, 400, "Unknown endpoint $endpoint", "text/plain")
        }
    }

    private fun token(ex: HttpExchange, form: Map<String, String>) {
        val refresh = when (form["grant_type"]) {
            "authorization_code" -> {
                val challenge = codes.remove(form["code"])
                val verifier = form["code_verifier"].orEmpty()
                val sha = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (challenge == null || challenge != sha) return Stubs.reply(ex, 400,
                    JSONObject().put("error", "invalid_grant").put("error_description", "code doesn't exist or has expired"))
                token().also { refreshTokens += it }
            }
            "refresh_token" -> form["refresh_token"].takeIf { it in refreshTokens }
                ?: return Stubs.reply(ex, 400, JSONObject().put("error", "invalid_grant"))
            else -> return Stubs.reply(ex, 400, JSONObject().put("error", "unsupported_grant_type"))
        }
        val access = token().also { accessTokens += it }
        val out = JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", 14400)
        if (form["grant_type"] == "authorization_code") out.put("refresh_token", refresh).put("account_id", "dbid:stub")
        Stubs.reply(ex, 200, out)
    }

    private fun authorized(ex: HttpExchange): Boolean {
        val ok = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in accessTokens
        if (!ok) Stubs.reply(ex, 401, JSONObject().put("error_summary", "invalid_access_token/")
            .put("error", JSONObject().put(".tag", "invalid_access_token")))
        return ok
    }

    private fun notFound(ex: HttpExchange) = Stubs.reply(ex, 409, JSONObject().put("error_summary", "path/not_found/")
        .put("error", JSONObject().put(".tag", "path").put("path", JSONObject().put(".tag", "not_found"))))

    private fun page(all: List<File>, from: Int): JSONObject {
        val dir = all.firstOrNull()?.parentFile
        val more = from + PAGE < all.size
        return JSONObject().put("entries", JSONArray(all.drop(from).take(PAGE).map(::meta))).put("has_more", more)
            .put("cursor", Base64.getEncoder().encodeToString("${path(dir)}\n${from + PAGE}".toByteArray()))
    }

    private fun path(f: File?): String = f?.relativeTo(root)?.invariantSeparatorsPath?.let { if (it.isEmpty()) "" else "/$it" }.orEmpty()

    private fun meta(f: File): JSONObject = JSONObject().put(".tag", if (f.isDirectory) "folder" else "file")
        .put("name", f.name).put("path_display", path(f)).put("path_lower", path(f).lowercase()).put("id", "id:" + path(f))
        .apply { if (f.isFile) put("size", f.length()) }

    /** The local file at a Dropbox path, matching names without regard to case as Dropbox does. */
    private fun file(path: String): File = path.split('/').filter { it.isNotEmpty() }.fold(root) { dir, name ->
        dir.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: File(dir, name)
    }

    private fun token() = UUID.randomUUID().toString().replace("-", "")
}
