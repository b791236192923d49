// Stands in for the app's PHP API (api.php) for tests and the start: an in-process HTTP server on
// 127.0.0.1 serving the seed data in stubs/catalog.json. All state (sessions, CSRF tokens, users,
// likes, playlists, play counts, download tickets) lives in memory and starts fresh each time.
package ir.privolin.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class PrivolinApiStub(catalog: File = File("stubs/catalog.json")) : AutoCloseable {

    private class Track(val json: JSONObject) {
        val id = json.getInt("id")
        val styleNum = json.getInt("style_num")
        val trackNumber = json.getInt("track_number")
        val seconds = json.getInt("duration_seconds")
        var plays = json.optInt("play_count")
        fun text(key: String): String = json.optString(key)
    }

    private class User(val id: Int, var username: String, val email: String, var fullName: String, var password: String) {
        var profileImage = ""
        val likes = mutableSetOf<Int>()
    }

    private class Playlist(val id: Int, val ownerId: Int, val name: String, val songIds: MutableList<Int>)

    private class Session {
        var csrf = ""
        var userId = 0
    }

    private class Reply(
        val status: Int,
        val body: ByteArray = ByteArray(0),
        val type: String = "application/json; charset=utf-8",
        val headers: Map<String, String> = emptyMap(),
    )

    private class Call(
        val method: String, val action: String, val query: Map<String, String>, val headers: Headers, val raw: ByteArray, val session: Session,
    ) {
        val body: JSONObject by lazy { runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrElse { JSONObject() } }
        fun q(name: String): String = query[name].orEmpty().trim()
        fun header(name: String): String = headers.getFirst(name).orEmpty()
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val log = Collections.synchronizedList(mutableListOf<String>())
    private val styles = linkedMapOf<Int, String>()
    private val tracks = linkedMapOf<Int, Track>()
    private val users = linkedMapOf<Int, User>()
    private val playlists = linkedMapOf<Int, Playlist>()
    private val sessions = HashMap<String, Session>()
    private val tickets = HashMap<String, Int>()
    private val avatars = HashMap<String, ByteArray>()
    private val wavCache = HashMap<Int, ByteArray>()
    private var avatarSerial = 0
    private val cover = catalog.absoluteFile.resolveSibling("cover.png").readBytes()

    private val executor = Executors.newFixedThreadPool(4) { Thread(it, "privolin-api-stub").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin = "http://127.0.0.1:${server.address.port}"

    val baseUrl = "$origin/api.php"
    val requests: List<String> get() = synchronized(log) { log.toList() }

    init {
        val data = JSONObject(catalog.readText())
        data.getJSONArray("styles").objects().forEach { styles[it.getInt("id")] = it.getString("style") }
        data.getJSONArray("songs").objects().forEach { tracks[it.getInt("id")] = Track(it) }
        data.getJSONArray("users").objects().forEach {
            val user = User(it.getInt("id"), it.getString("username"), it.getString("email"), it.getString("full_name"), it.getString("password"))
            user.profileImage = it.optString("profile_image")
            user.likes += it.getJSONArray("likes").ints()
            users[user.id] = user
        }
        data.getJSONArray("playlists").objects().forEach {
            val songs = it.getJSONArray("songs").ints().toMutableList()
            playlists[it.getInt("id")] = Playlist(it.getInt("id"), it.getInt("user_id"), it.getString("name"), songs)
        }
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        try {
            val query = parseQuery(ex.requestURI.rawQuery)
            val path = ex.requestURI.path
            val action = if (path == "/api.php") query["action"].orEmpty() else path
            val range = ex.requestHeaders.getFirst("Range")
            val param = listOf("id", "playlist_id", "ticket").firstOrNull { it in query }?.let { "$it=${query[it]}" }
            log += listOfNotNull(ex.requestMethod, action.ifEmpty { null }, param, range?.let { "Range=$it" }).joinToString(" ")
            val reply = when {
                path == "/api.php" -> {
                    val raw = ex.requestBody.readBytes()
                    synchronized(lock) { api(Call(ex.requestMethod, action, query, ex.requestHeaders, raw, session(ex))) }
                }
                path.startsWith("/covers/") -> Reply(200, cover, "image/png")
                path.startsWith("/profile_image/") -> synchronized(lock) { avatars[path.removePrefix("/profile_image/")] }
                    ?.let { Reply(200, it, URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream") } ?: fail("تصویر پیدا نشد", 404)
                else -> fail("مسیر پیدا نشد", 404)
            }
            send(ex, reply)
        } catch (e: Exception) {
            runCatching { send(ex, fail("خطای داخلی سرور", 500)) }
        } finally {
            ex.close()
        }
    }

    /** The session named by the PHPSESSID cookie; a new one (and its cookie) when there is none. */
    private fun session(ex: HttpExchange): Session {
        val id = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim().split('=', limit = 2) }
            .firstOrNull { it[0] == "PHPSESSID" }?.getOrNull(1)
        return sessions[id] ?: Session().also {
            val newId = token(16)
            sessions[newId] = it
            ex.responseHeaders.add("Set-Cookie", "PHPSESSID=$newId; Path=/; HttpOnly")
        }
    }

    private fun send(ex: HttpExchange, r: Reply) {
        r.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        ex.responseHeaders.set("Content-Type", r.type)
        if (ex.requestMethod == "HEAD" || r.body.isEmpty()) {
            ex.responseHeaders.set("Content-Length", r.body.size.toString())
            ex.sendResponseHeaders(r.status, -1)
        } else {
            ex.sendResponseHeaders(r.status, r.body.size.toLong())
            ex.responseBody.write(r.body)
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun token(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun json(value: Any, status: Int = 200) = Reply(status, value.toString().toByteArray())
    private fun ok(message: String, vararg fields: Pair<String, Any?>) = result(true, message, 200, fields)
    private fun fail(message: String, status: Int = 400, vararg fields: Pair<String, Any?>) = result(false, message, status, fields)
    private fun result(success: Boolean, message: String, status: Int, fields: Array<out Pair<String, Any?>>) =
        json(JSONObject().put("success", success).put("message", message).apply { fields.forEach { (k, v) -> put(k, v) } }, status)

    // ---- the API (called under lock) ----

    private val publicGets = setOf("check_auth", "get_styles", "get_songs", "get_song_detail", "get_next_related", "stream", "download")
    private val publicPosts = setOf("login", "register", "logout", "record_play", "get_download_ticket")
    private val memberGets = setOf("get_playlists", "get_playlist_songs", "delete_avatar")
    private val memberPosts = setOf(
        "upload_avatar", "change_password", "update_profile", "create_playlist", "delete_playlist",
        "add_to_playlist", "remove_from_playlist", "toggle_like",
    )

    private fun api(c: Call): Reply {
        val isPost = c.action in publicPosts || c.action in memberPosts
        if (!isPost && c.action !in publicGets && c.action !in memberGets) return fail("درخواست نامعتبر است")
        if (isPost != (c.method == "POST")) return fail("روش درخواست نامعتبر است", 405)
        if (isPost && (c.session.csrf.isEmpty() || c.header("X-CSRF-Token") != c.session.csrf)) {
            return fail("توکن امنیتی نامعتبر است", 403)
        }
        val user = users[c.session.userId]
        if (c.action in memberGets || c.action in memberPosts) {
            return user?.let { member(c, it) } ?: fail("ابتدا وارد حساب کاربری خود شوید", 401)
        }
        val b = c.body
        return when (c.action) {
            "check_auth" -> json(
                JSONObject().put("authenticated", user != null).put("csrf_token", c.session.csrf.ifEmpty { rotate(c.session) })
                    .put("user", user?.let(::userJson)),
            )
            "get_styles" -> json(JSONArray(styles.map { (id, name) ->
                JSONObject().put("id", id).put("style", name).put("music", tracks.values.count { it.styleNum == id })
            }))
            "get_songs" -> json(JSONArray(filterSongs(c).map { songJson(it, user) }))
            "get_song_detail" -> tracks[c.q("id").toIntOrNull()]?.let { json(songJson(it, user)) } ?: fail(NO_SONG, 404)
            "get_next_related" -> nextRelated(c)?.let { json(songJson(it, user)) } ?: fail("آهنگ مرتبطی پیدا نشد", 404)
            "login" -> {
                val id = b.optString("identifier").trim()
                val password = b.optString("password")
                val found = users.values.firstOrNull { it.username.equals(id, true) || it.email.equals(id, true) }
                val csrf = "csrf_token" to rotate(c.session)
                when {
                    id.isEmpty() || password.isEmpty() -> fail("نام کاربری و رمز عبور را وارد کنید", 400, csrf)
                    found == null || found.password != password -> fail("نام کاربری یا رمز عبور اشتباه است", 401, csrf)
                    else -> {
                        c.session.userId = found.id
                        ok("خوش آمدید ${found.fullName}", csrf, "user" to userJson(found))
                    }
                }
            }
            "register" -> {
                val (fullName, username, email) = listOf("full_name", "username", "email").map { b.optString(it).trim() }
                val password = b.optString("password")
                val csrf = "csrf_token" to rotate(c.session)
                val problem = when {
                    listOf(fullName, username, email, password).any { it.isBlank() } -> "همه فیلدها را پر کنید"
                    password.length < 6 -> "رمز عبور باید حداقل ۶ کاراکتر باشد"
                    !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> "ایمیل وارد شده معتبر نیست"
                    users.values.any { it.username.equals(username, true) } -> USERNAME_TAKEN
                    users.values.any { it.email.equals(email, true) } -> "این ایمیل قبلاً ثبت شده است"
                    else -> null
                }
                if (problem != null) return fail(problem, 400, csrf)
                val created = User((users.keys.maxOrNull() ?: 0) + 1, username, email, fullName, password)
                users[created.id] = created
                c.session.userId = created.id
                ok("حساب کاربری شما ساخته شد", csrf, "user" to userJson(created))
            }
            "logout" -> {
                c.session.userId = 0
                ok("از حساب خود خارج شدید", "csrf_token" to rotate(c.session))
            }
            "record_play" -> tracks[b.optInt("song_id")]?.let { ok("پخش ثبت شد", "play_count" to ++it.plays) } ?: fail(NO_SONG, 404)
            "get_download_ticket" -> tracks[b.optInt("song_id")]?.let {
                val ticket = token(16)
                tickets[ticket] = it.id
                ok("لینک دانلود آماده است", "dl_url" to "$baseUrl?action=download&ticket=$ticket")
            } ?: fail(NO_SONG, 404)
            "download" -> tickets.remove(c.q("ticket"))?.let(tracks::get)?.let {
                val name = URLEncoder.encode("${it.text("title")} - ${it.text("singer")}.wav", "UTF-8").replace("+", "%20")
                val disposition = "attachment; filename=\"privolin_${it.id}.wav\"; filename*=UTF-8''$name"
                Reply(200, wav(it), "audio/wav", mapOf("Content-Disposition" to disposition))
            } ?: fail("لینک دانلود نامعتبر است یا قبلاً استفاده شده", 403)
            "stream" -> tracks[c.q("id").toIntOrNull()]?.let { stream(wav(it), c.header("Range")) } ?: fail(NO_SONG, 404)
            else -> fail("درخواست نامعتبر است")
        }
    }

    /** Actions that need a signed-in user. */
    private fun member(c: Call, user: User): Reply {
        val b = c.body
        return when (c.action) {
            "get_playlists" -> json(JSONArray(playlists.values.filter { it.ownerId == user.id }
                .map { JSONObject().put("id", it.id).put("name", it.name).put("total_songs", it.songIds.size) }))
            "get_playlist_songs" -> ownedPlaylist(c.q("playlist_id").toIntOrNull(), user)
                ?.let { pl -> json(JSONArray(pl.songIds.mapNotNull(tracks::get).map { songJson(it, user) })) } ?: fail(NO_PLAYLIST, 404)
            "upload_avatar" -> uploadAvatar(c, user)
            "delete_avatar" -> {
                avatars.remove(user.profileImage)
                user.profileImage = ""
                ok("تصویر پروفایل حذف شد")
            }
            "change_password" -> when {
                b.optString("old_password") != user.password -> fail("رمز عبور فعلی اشتباه است")
                b.optString("new_password").length < 6 -> fail("رمز عبور جدید باید حداقل ۶ کاراکتر باشد")
                else -> {
                    user.password = b.optString("new_password")
                    ok("رمز عبور با موفقیت تغییر کرد")
                }
            }
            "update_profile" -> {
                val (fullName, username) = listOf("full_name", "username").map { b.optString(it).trim() }
                when {
                    fullName.isEmpty() || username.isEmpty() -> fail("نام و نام کاربری نمی‌تواند خالی باشد")
                    users.values.any { it.id != user.id && it.username.equals(username, true) } -> fail(USERNAME_TAKEN)
                    else -> {
                        user.fullName = fullName
                        user.username = username
                        ok("پروفایل با موفقیت به‌روزرسانی شد", "user" to userJson(user))
                    }
                }
            }
            "create_playlist" -> {
                val name = b.optString("name").trim()
                if (name.isEmpty()) return fail("نام پلی‌لیست را وارد کنید")
                val pl = Playlist((playlists.keys.maxOrNull() ?: 0) + 1, user.id, name, mutableListOf())
                playlists[pl.id] = pl
                ok("پلی‌لیست ساخته شد", "playlist_id" to pl.id)
            }
            "delete_playlist" -> ownedPlaylist(b.optInt("playlist_id"), user)
                ?.let { playlists.remove(it.id); ok("پلی‌لیست حذف شد") } ?: fail(NO_PLAYLIST, 404)
            "add_to_playlist", "remove_from_playlist" -> {
                val pl = ownedPlaylist(b.optInt("playlist_id"), user) ?: return fail(NO_PLAYLIST, 404)
                val songId = b.optInt("song_id")
                when {
                    songId !in tracks -> fail(NO_SONG, 404)
                    c.action == "remove_from_playlist" ->
                        if (pl.songIds.remove(songId)) ok("آهنگ از پلی‌لیست حذف شد") else fail("این آهنگ در پلی‌لیست نیست")
                    songId in pl.songIds -> fail("این آهنگ قبلاً در این پلی‌لیست هست")
                    else -> {
                        pl.songIds += songId
                        ok("آهنگ به «${pl.name}» اضافه شد")
                    }
                }
            }
            "toggle_like" -> {
                val t = tracks[b.optInt("song_id")] ?: return fail(NO_SONG, 404)
                val liked = t.id !in user.likes
                if (liked) user.likes += t.id else user.likes -= t.id
                val message = if (liked) "به آهنگ‌های محبوب اضافه شد" else "از آهنگ‌های محبوب حذف شد"
                ok(message, "liked" to liked, "like_count" to likeCount(t))
            }
            else -> fail("درخواست نامعتبر است")
        }
    }

    private fun rotate(s: Session): String = token(32).also { s.csrf = it }

    private fun ownedPlaylist(id: Int?, user: User): Playlist? = playlists[id]?.takeIf { it.ownerId == user.id }

    private fun likeCount(t: Track): Int = t.json.optInt("like_count") + users.values.count { t.id in it.likes }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("username", u.username)
        .put("full_name", u.fullName).put("email", u.email).put("profile_image", u.profileImage)

    private fun songJson(t: Track, user: User?) = JSONObject().apply {
        for (key in listOf("title", "musician", "album", "singer", "text", "lyrics", "format", "quality")) put(key, t.text(key))
        put("id", t.id).put("style", styles[t.styleNum].orEmpty()).put("style_num", t.styleNum)
        put("track_number", t.trackNumber.toString()).put("cover_url", "$origin/covers/${t.id}.png")
        put("play_count", t.plays).put("like_count", likeCount(t)).put("is_liked", if (user != null && t.id in user.likes) 1 else 0)
        put("duration_seconds", t.seconds).put("duration", "%d:%02d".format(t.seconds / 60, t.seconds % 60))
        put("stream_url", "$baseUrl?action=stream&id=${t.id}")
    }

    /** Same folding as the app: lower case, Arabic ي/ك to ی/ک, ZWNJ and dashes to spaces, spaces collapsed. */
    private fun fold(text: String): String = text.lowercase().replace('ي', 'ی').replace('ك', 'ک')
        .replace(Regex("[\\u200c\\u200d\\-–—_]"), " ").replace(Regex("\\s+"), " ").trim()

    /** style_num when given, else the catalog id of the style name, else 0. */
    private fun styleNumOf(c: Call): Int = c.q("style_num").toIntOrNull()?.takeIf { it > 0 }
        ?: styles.entries.firstOrNull { c.q("style").isNotEmpty() && fold(it.value) == fold(c.q("style")) }?.key ?: 0

    private fun filterSongs(c: Call): List<Track> {
        val styleNum = styleNumOf(c)
        val tokens = fold(c.q("search")).split(' ').filter { it.isNotEmpty() }
        val min = c.q("track_min").toIntOrNull()
        val max = c.q("track_max").toIntOrNull()
        return tracks.values.filter { t ->
            val haystack = fold(listOf("title", "singer", "musician", "album", "text").joinToString(" ") { t.text(it) } + " " + styles[t.styleNum])
            (c.q("mode") != "featured" || t.json.optBoolean("featured")) &&
                (if (styleNum > 0) t.styleNum == styleNum else c.q("style").isEmpty()) &&
                tokens.all { it in haystack } &&
                (min == null || t.trackNumber >= min) && (max == null || t.trackNumber <= max)
        }
    }

    /** The next track of the same style after the current one, else that style's first other song, else any other song. */
    private fun nextRelated(c: Call): Track? {
        val currentId = c.q("current_id").toIntOrNull()
        val styleNum = styleNumOf(c).takeIf { it > 0 } ?: tracks[currentId]?.styleNum
        val trackNumber = c.q("track_number").toIntOrNull() ?: tracks[currentId]?.trackNumber ?: 0
        val others = tracks.values.filter { it.id != currentId }
        val sameStyle = others.filter { it.styleNum == styleNum }.sortedBy { it.trackNumber }
        return sameStyle.firstOrNull { it.trackNumber > trackNumber } ?: sameStyle.firstOrNull() ?: others.firstOrNull()
    }

    private fun uploadAvatar(c: Call, user: User): Reply {
        val boundary = Regex("boundary=\"?([^\";]+)").find(c.header("Content-Type"))?.groupValues?.get(1)
        val (headers, bytes) = boundary?.let { multipartParts(c.raw, it) }?.firstOrNull { "name=\"avatar\"" in it.first }
            ?: return fail("فایل تصویر ارسال نشد")
        if (bytes.isEmpty()) return fail("فایل تصویر ارسال نشد")
        if (bytes.size > 5 * 1024 * 1024) return fail("حجم عکس حداکثر ۵ مگابایت باشد", 413)
        val ext = Regex("filename=\"[^\"]*\\.(png|jpe?g|webp|gif)\"", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)
            ?.lowercase() ?: "jpg"
        val name = "avatar_${user.id}_${++avatarSerial}.$ext"
        avatars.remove(user.profileImage)
        avatars[name] = bytes
        user.profileImage = name
        return ok("تصویر پروفایل با موفقیت ذخیره شد", "profile_image" to name)
    }

    /** Splits a multipart/form-data body into (part headers, part bytes); ISO-8859-1 keeps one char per byte. */
    private fun multipartParts(body: ByteArray, boundary: String): List<Pair<String, ByteArray>> =
        String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { part ->
            val split = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            part.substring(0, split) to part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }

    /** The song's audio: PCM 16-bit mono 22050 Hz WAV, a sine tone as long as the song. */
    private fun wav(t: Track): ByteArray = wavCache.getOrPut(t.id) {
        val rate = 22050
        val dataSize = rate * t.seconds * 2
        val buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(dataSize)
        val freq = 220.0 + 20 * (t.id % 12)
        for (i in 0 until dataSize / 2) buf.putShort((sin(2 * PI * freq * i / rate) * 8000).toInt().toShort())
        buf.array()
    }

    /** The whole file, or with "Range: bytes=a-b" (also "a-" and "-n") 206 and just those bytes. */
    private fun stream(bytes: ByteArray, range: String): Reply {
        val total = bytes.size.toLong()
        val base = mapOf("Accept-Ranges" to "bytes")
        val (a, b) = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range.trim())?.destructured ?: return Reply(200, bytes, "audio/wav", base)
        if (a.isEmpty() && b.isEmpty()) return Reply(200, bytes, "audio/wav", base)
        val suffix = if (a.isEmpty()) b.toLongOrNull() ?: 0L else null
        val start = if (suffix != null) maxOf(0L, total - suffix) else a.toLongOrNull() ?: total
        val end = if (suffix != null || b.isEmpty()) total - 1 else minOf(b.toLongOrNull() ?: total, total - 1)
        if (start >= total || start > end || suffix == 0L) return Reply(416, headers = base + ("Content-Range" to "bytes */$total"))
        return Reply(206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), "audio/wav", base + ("Content-Range" to "bytes $start-$end/$total"))
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.ints(): List<Int> = (0 until length()).map { getInt(it) }

    private companion object {
        const val NO_SONG = "آهنگ پیدا نشد"
        const val NO_PLAYLIST = "پلی‌لیست پیدا نشد"
        const val USERNAME_TAKEN = "این نام کاربری قبلاً ثبت شده است"
    }
}
