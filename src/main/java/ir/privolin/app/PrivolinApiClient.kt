/*
 * Wraps calls to one PHP endpoint, picking the operation with the action query parameter, and
 * shares a single OkHttp client whose cookie jar and interceptor attach cookies and the CSRF token
 * to every request. Reads go through getJson, which returns an empty string on any exception, and
 * each caller turns that into a fallback value (null, an empty list, the built-in style catalogue
 * or a failure JSONObject) instead of throwing. Writes use postJson or the multipart avatar
 * upload. checkAuth copies the server's token into csrfToken, so calling it first lets later
 * requests carry that token. All network work runs on Dispatchers.IO.
 */
package ir.privolin.app

import android.content.Context
import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * کلاینت PHP API با توکن CSRF و کوکی ماندگار
 */
class PrivolinApiClient(context: Context) {

    /**
     * Given to okHttpClient, so cookies set by one response are offered on later requests made
     * through this client.
     */
    val cookieJar = PersistentCookieJar(context)
    /**
     * Sent on every request by the interceptor, and only while non-empty. checkAuth, login,
     * register and logout assign it.
     */
    var csrfToken: String = ""

    val okHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val originalRequest = chain.request()
            // header() replaces any value of the same name, so these two headers override whatever
            // a caller set on the request.
            val builder = originalRequest.newBuilder()
                .header("User-Agent", "PrivolinNativeAndroid/1.3.0")
                .header("Referer", "https://app.songhub.example/")

            // ارسال توکن CSRF در صورت وجود
            if (csrfToken.isNotEmpty()) {
                // csrfToken is read when each request runs, not when the client is built, so a
                // token assigned later applies to every call made after that.
                builder.header("X-CSRF-Token", csrfToken)
            }

            chain.proceed(builder.build())
        }
        .build()

    /**
     * Read once at construction: when the JVM system property privolin.api is set, its value
     * replaces the default endpoint for every call.
     */
    private val baseUrl = System.getProperty("privolin.api") ?: "https://app.songhub.example/api.php"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * دریافت رشته JSON خام؛ در صورت خطا رشته خالی برمی‌گردد
     */
    suspend fun getJson(url: String): String = withContext(Dispatchers.IO) {
        try {
            // The argument must be a complete absolute URL; callers build it from baseUrl plus
            // query parameters.
            val request = Request.Builder().url(url).get().build()
            // The body is returned whatever the HTTP status, so an error page's body reaches
            // callers unchanged; only exceptions give "". use() closes the response.
            okHttpClient.newCall(request).execute().use { response ->
                response.body?.string().orEmpty()
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * ارسال درخواست POST با بدنه JSON
     */
    suspend fun postJson(action: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        try {
            val requestBody = payload.toString().toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("$baseUrl?action=$action")
                .post(requestBody)
                .build()

            okHttpClient.newCall(request).execute().use { response ->
                val textResponse = response.body?.string() ?: "{}"
                // A body that is not a JSON object makes this constructor throw, which falls into
                // the catch below and yields the same failure object as a network error.
                JSONObject(textResponse)
            }
        } catch (e: Exception) {
            // Callers tell failure apart by success=false; the message is meant for display.
            JSONObject().put("success", false).put("message", "اتصال اینترنت برقرار نیست. لطفاً اینترنت خود را بررسی کنید.")
        }
    }

    /**
     * آپلود فایل عکس پروفایل (کاربر) به صورت مولتی‌پارت با بررسی حجم
     */
    suspend fun uploadAvatar(context: Context, imageUri: Uri): JSONObject = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            // The provider's MIME type is used when known; otherwise the bytes are labelled
            // image/jpeg.
            val mediaType = resolver.getType(imageUri) ?: "image/jpeg"
            // The whole file is read into memory before the size check; if the stream cannot be
            // opened, a failure object returns at once.
            val inputBytes = resolver.openInputStream(imageUri)?.use { it.readBytes() } ?: return@withContext JSONObject().put("success", false).put("message", "فایل تصویر خوانده نشد")

            // حداکثر حجم مجاز ۵ مگابایت
            if (inputBytes.size > 5 * 1024 * 1024) {
                return@withContext JSONObject().put("success", false).put("message", "حجم عکس حداکثر ۵ مگابایت باشد")
            }

            // Chosen by substring: "image/png" gives png, while an unlisted type such as
            // "image/heic" gives jpg even though the part is still labelled with the original
            // type.
            val extension = when {
                mediaType.contains("png") -> "png"
                mediaType.contains("webp") -> "webp"
                mediaType.contains("gif") -> "gif"
                else -> "jpg"
            }

            // toMediaType throws on a malformed type string, which is caught below.
            val fileBody = inputBytes.toRequestBody(mediaType.toMediaType())
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("avatar", "avatar.$extension", fileBody)
                .build()

            val request = Request.Builder()
                .url("$baseUrl?action=upload_avatar")
                .post(multipartBody)
                .build()

            okHttpClient.newCall(request).execute().use { response ->
                val jsonRaw = response.body?.string() ?: "{}"
                JSONObject(jsonRaw)
            }
        } catch (e: Exception) {
            JSONObject().put("success", false).put("message", "خطا در آپلود تصویر؛ اتصال اینترنت را بررسی کنید")
        }
    }

    /**
     * حذف عکس پروفایل کاربر
     */
    suspend fun deleteAvatar(): JSONObject = withContext(Dispatchers.IO) {
        try {
            // Deletion is sent as a GET through getJson; an empty result becomes an explicit
            // failure object.
            val raw = getJson("$baseUrl?action=delete_avatar")
            if (raw.isBlank()) JSONObject().put("success", false).put("message", "خطا در ارتباط با سرور") else JSONObject(raw)
        } catch (e: Exception) {
            JSONObject().put("success", false).put("message", "خطا در حذف تصویر")
        }
    }

    suspend fun checkAuth(): UserProfile? = withContext(Dispatchers.IO) {
        try {
            val raw = getJson("$baseUrl?action=check_auth")
            // An unreachable server and a logged-out user both give null here.
            if (raw.isBlank()) return@withContext null
            val json = JSONObject(raw)

            // به‌روزرسانی خودکار توکن امنیتی CSRF از سمت سرور
            val serverToken = json.optString("csrf_token", "")
            // Runs before the authentication check, so a guest response also refreshes the token;
            // an empty or missing field keeps the previous token.
            if (serverToken.isNotEmpty()) {
                csrfToken = serverToken
            }

            if (json.optBoolean("authenticated", false)) {
                // An authenticated response without a user object is treated as not logged in.
                val userJson = json.optJSONObject("user") ?: return@withContext null
                UserProfile(
                    id = userJson.optInt("id"),
                    username = userJson.optString("username"),
                    fullName = userJson.optString("full_name"),
                    email = userJson.optString("email"),
                    profileImage = userJson.optString("profile_image")
                )
            } else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun fetchStyles(): List<MusicStyle> = withContext(Dispatchers.IO) {
        try {
            val raw = getJson("$baseUrl?action=get_styles")
            // Any body that is not a JSON array, such as an error object, falls back to the
            // built-in catalogue.
            if (raw.isNullOrBlank() || !raw.trim().startsWith("[")) {
                return@withContext StyleCatalog.allStyles
            }
            val arr = JSONArray(raw)
            val parsed = mutableListOf<MusicStyle>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Each field tries its main key, then an alternate key, then a default;
                // {"style_num":7,"name":"Pop","count":3} becomes MusicStyle(7, "Pop", 3).
                val id = obj.optInt("id", obj.optInt("style_num", 0))
                val name = obj.optString("style", obj.optString("name", "")).trim()
                val count = obj.optInt("music", obj.optInt("count", 0))
                // Entries with id ≤ 0 or a blank name are dropped.
                if (id > 0 && name.isNotEmpty()) {
                    parsed.add(MusicStyle(id, name, count))
                }
            }
            // associateBy keeps the last entry for each id, so server entries override catalogue
            // ones: catalogue ids 1,2 plus server ids 2,5 give 1 from the catalogue, 2 from the
            // server, then 5, sorted by id.
            if (parsed.isNotEmpty()) {
                (StyleCatalog.allStyles + parsed).associateBy { it.id }.values.sortedBy { it.id }
            } else {
                StyleCatalog.allStyles
            }
        } catch (e: Exception) {
            StyleCatalog.allStyles
        }
    }

    suspend fun fetchSongs(search: String = "", style: String = "", styleNum: Int = 0, mode: String = "featured", trackMin: String = "", trackMax: String = ""): List<Song> = withContext(Dispatchers.IO) {
        try {
            // When only a number is given, the name comes from the catalogue; an unknown number
            // leaves the name "".
            val actualStyleName = if (styleNum > 0 && style.isBlank()) {
                StyleCatalog.getById(styleNum)?.name.orEmpty()
            } else {
                style
            }
            // A number given by the caller wins; otherwise it is looked up by name, and 0 means
            // style_num is left out of the URL.
            val actualStyleNumber = styleNum.takeIf { it > 0 } ?: StyleCatalog.getByName(actualStyleName)?.id ?: 0

            // Free-text values are URL-encoded, and the style_num parameter appears only when the
            // number is positive.
            val url = "$baseUrl?action=get_songs&search=${Uri.encode(search)}&style=${Uri.encode(actualStyleName)}${if (actualStyleNumber > 0) "&style_num=$actualStyleNumber" else ""}&mode=${Uri.encode(mode)}&track_min=${Uri.encode(trackMin)}&track_max=${Uri.encode(trackMax)}"

            val raw = getJson(url)
            if (raw.isBlank()) return@withContext emptyList<Song>()
            // A body that is not a JSON array throws here and ends as an empty list.
            val arr = JSONArray(raw)
            val songs = mutableListOf<Song>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                songs.add(Song.fromJson(obj))
            }

            // Bounds that are not integers are ignored: trackMin "3" with trackMax "x" keeps only
            // songs with trackNumberInt ≥ 3.
            val minT = trackMin.trim().toIntOrNull()
            val maxT = trackMax.trim().toIntOrNull()
            val selectedStyle = when {
                // A number missing from the catalogue still filters, using a style built from that
                // number and the resolved name.
                actualStyleNumber > 0 -> StyleCatalog.getById(actualStyleNumber) ?: MusicStyle(actualStyleNumber, actualStyleName)
                actualStyleName.isNotBlank() -> MusicStyle(0, actualStyleName)
                else -> null
            }

            // Results are filtered again on the client by style, search text and inclusive track
            // bounds, whatever the server returned.
            songs.filter { song ->
                song.matchesStyle(selectedStyle) &&
                    song.matchesSearchQuery(search) &&
                    (minT == null || song.trackNumberInt >= minT) &&
                    (maxT == null || song.trackNumberInt <= maxT)
            }
        } catch (e: Exception) { emptyList() }
    }

    suspend fun fetchSongDetail(songId: Int): Song? = withContext(Dispatchers.IO) {
        try {
            val raw = getJson("$baseUrl?action=get_song_detail&id=$songId")
            if (raw.isBlank()) null else {
                val json = JSONObject(raw)
                // A missing or non-positive id is treated as not found.
                if (json.optInt("id", 0) > 0) Song.fromJson(json) else null
            }
        } catch (e: Exception) { null }
    }

    suspend fun fetchNextRelated(song: Song): Song? = withContext(Dispatchers.IO) {
        try {
            // The current song's id, style, style number and track number are all sent as
            // parameters for choosing the next song.
            val url = "$baseUrl?action=get_next_related&current_id=${song.id}&style=${Uri.encode(song.style)}&style_num=${song.styleNum}&track_number=${Uri.encode(song.trackNumber)}"
            val raw = getJson(url)
            if (raw.isBlank()) null else {
                val json = JSONObject(raw)
                if (json.optInt("id", 0) > 0) Song.fromJson(json) else null
            }
        } catch (e: Exception) { null }
    }

    suspend fun fetchPlaylists(): List<PlaylistModel> = withContext(Dispatchers.IO) {
        try {
            val raw = getJson("$baseUrl?action=get_playlists")
            if (raw.isBlank()) return@withContext emptyList<PlaylistModel>()
            val arr = JSONArray(raw)
            val list = mutableListOf<PlaylistModel>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Missing fields default to 0 or "" through the opt getters.
                list.add(
                    PlaylistModel(
                        id = obj.optInt("id"), name = obj.optString("name"), totalSongs = obj.optInt("total_songs")
                    )
                )
            }
            list
        } catch (e: Exception) { emptyList() }
    }

    suspend fun fetchPlaylistSongs(playlistId: Int): List<Song> = withContext(Dispatchers.IO) {
        try {
            // The playlist id is an Int, so it is inserted without encoding.
            val raw = getJson("$baseUrl?action=get_playlist_songs&playlist_id=$playlistId")
            if (raw.isBlank()) return@withContext emptyList<Song>()
            val arr = JSONArray(raw)
            val list = mutableListOf<Song>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                list.add(Song.fromJson(obj))
            }
            list
        } catch (e: Exception) { emptyList() }
    }
}
