/*
 * Holds one track's metadata and derives from it a display artist, absolute cover and stream
 * addresses, and style and search matching. fromJson reads tolerantly, with defaults and alternate
 * keys, and resolves the style through StyleCatalog. toJson writes the fields back under
 * snake_case keys. Style and search checks pass both sides through normalizePersianSearch, so they
 * compare text in the same normalized form.
 */
package ir.privolin.app

import org.json.JSONObject

data class Song(
    val id: Int,
    val title: String,
    val style: String,
    val styleNum: Int,
    val trackNumber: String,
    val musician: String,
    val album: String,
    val singer: String,
    val coverUrl: String,
    val text: String,
    val playCount: Int,
    val likeCount: Int,
    val isLiked: Boolean,
    val durationSeconds: Int,
    val duration: String,
    val format: String,
    val quality: String,
    val streamUrl: String,
    val isOfflineSaved: Boolean = false
) {
    /**
     * Prefers singer over musician and gives an empty string when both are blank.
     */
    val displayArtist: String
        get() = when {
            singer.isNotBlank() && singer != "" && singer != "" -> singer
            musician.isNotBlank() && musician != "" -> musician
            singer.isNotBlank() -> singer
            musician.isNotBlank() -> musician
            else -> ""
        }

    /**
     * Blank or non-numeric values such as "A2" become 1, while " 7 " becomes 7 after trimming.
     */
    val trackNumberInt: Int get() = trackNumber.trim().toIntOrNull() ?: 1

    /**
     * The format check ignores case, so "FLAC" counts, and quality alone is enough: format "mp3"
     * with quality "Hi-Res 24bit" returns true.
     */
    fun isHiRes(): Boolean =
        format.lowercase() in listOf("flac", "wav", "alac") ||
            quality.contains("Hi-Res", ignoreCase = true)

    val fullCoverUrl: String
        get() {
            // A blank cover gets a fixed logo, a value starting with "http" (which includes
            // "https") is kept as is, and anything else is prefixed with the service host.
            if (coverUrl.isBlank()) return "https://app.music-service.example/logo/logoN.jpg"
            return if (coverUrl.startsWith("http")) coverUrl else "https://app.music-service.example/${coverUrl.trimStart(*charArrayOf())}"
        }

    /**
     * Uses the same prefix rule as fullCoverUrl but has no blank fallback, so an empty streamUrl
     * yields the bare host address.
     */
    fun getFullStreamUrl(): String =
        if (streamUrl.startsWith("http")) streamUrl else "https://app.music-service.example/${streamUrl.trimStart(*charArrayOf())}"

    fun matchesStyle(targetStyle: MusicStyle?): Boolean {
        if (targetStyle == null) return true
        // A styleNum of 0 or below skips the id match, so the normalized names decide.
        if (styleNum > 0 && styleNum == targetStyle.id) return true
        return normalizePersianSearch(style) == normalizePersianSearch(targetStyle.name)
    }

    fun matchesSearchQuery(query: String): Boolean {
        if (query.isBlank()) return true
        // Empty pieces left by repeated spaces are dropped, and a blank query has already matched
        // everything.
        val tokens =
            normalizePersianSearch(query)
                .split(" ")
                .filter { it.isNotEmpty() }
        val haystack =
            normalizePersianSearch(
                buildString {
                    append(title).append(" ")
                    append(singer).append(" ")
                    append(musician).append(" ")
                    append(album).append(" ")
                    append(style).append(" ")
                    append(text).append(" ")
                    append(trackNumber)
                },
            )
        // Each token must appear somewhere in the joined fields, in any order. Because tokens hold
        // no spaces, a token cannot span two fields.
        return tokens.all { token -> haystack.contains(token) }
    }

    fun toJson(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("title", title)
            put("style", style)
            put("style_num", styleNum)
            put("track_number", trackNumber)
            put("musician", musician)
            put("album", album)
            put("singer", singer)
            put("cover_url", coverUrl)
            put("text", text)
            put("play_count", playCount)
            put("like_count", likeCount)
            // Writes the liked flag twice, as an integer and as a boolean, and fromJson accepts
            // either key.
            put("is_liked", if (isLiked) 1 else 0)
            put("liked", isLiked)
            put("duration_seconds", durationSeconds)
            put("duration", duration)
            put("format", format)
            put("quality", quality)
            put("stream_url", streamUrl)
            put("is_offline_saved", isOfflineSaved)
        }

    companion object {
        fun fromJson(obj: JSONObject): Song {
            val styleRaw = obj.optString("style", "")
            // style_id is read only when style_num is missing or not a number.
            val styleNum = StyleCatalog.resolveStyleNum(obj.optInt("style_num", obj.optInt("style_id", 0)), styleRaw)
            val style = StyleCatalog.resolveStyleName(styleNum, styleRaw)
            val liked = obj.optFlexibleBoolean(arrayOf("is_liked", "liked", "user_liked"), false)
            // The explicit isNull check keeps a JSON null text empty. likeCount comes from
            // like_count, or else likes, and is raised to 1 when a liked song reports 0.
            return Song(
                id = obj.optInt("id", 0),
                title = obj.optString("title", "بدون نام"),
                style = style,
                styleNum = styleNum,
                trackNumber = obj.optString("track_number", "1").ifBlank { "1" },
                musician = obj.optString("musician", ""),
                album = obj.optString("album", ""),
                singer = obj.optString("singer", ""),
                coverUrl = obj.optString("cover_url", ""),
                text = if (obj.isNull("text")) "" else obj.optString("text", ""),
                playCount = obj.optInt("play_count", 0),
                // a liked song counts at least one like
                likeCount = obj.optInt("like_count", obj.optInt("likes", 0)).coerceAtLeast(if (liked) 1 else 0),
                isLiked = liked,
                durationSeconds = obj.optInt("duration_seconds", 0),
                duration = obj.optString("duration", "--:--"),
                format = obj.optString("format", "flac"),
                quality = obj.optString("quality", "Lossless Hi-Res"),
                streamUrl = obj.optString("stream_url", "api.php?action=stream&id=${obj.optInt("id", 0)}"),
                isOfflineSaved = obj.optFlexibleBoolean(arrayOf("is_offline_saved"), false)
            )
        }
    }
}
