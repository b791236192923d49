/*
 * Keeps each user's liked song ids and a per-song like count in private shared preferences, and
 * overlays them on server songs. All public methods are synchronized, so the id set's
 * read-modify-write isn't interleaved within one instance.
 */
package ir.privolin.app

import android.content.Context
import android.content.SharedPreferences

class LikedSongsStore(context: Context) {
    private val prefs = context.getSharedPreferences("privolin_likes_sync", Context.MODE_PRIVATE)

    private fun userKey(userId: Int): String = "liked_ids_user_$userId"

    private fun countKey(songId: Int): String = "like_count_song_$songId"

    @Synchronized
    fun getLikedIds(userId: Int): Set<Int> {
        // Ids of 0 or below yield an empty set, and stored entries that aren't integers are
        // dropped.
        if (userId <= 0) return emptySet()
        return prefs.getStringSet(userKey(userId), emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet()
            ?: emptySet()
    }

    @Synchronized
    fun setSongLiked(userId: Int, songId: Int, isLiked: Boolean, likeCount: Int) {
        if (userId <= 0 || songId <= 0) return
        val next = getLikedIds(userId).toMutableSet()
        if (isLiked) next.add(songId) else next.remove(songId)
        // The count key has no user id, so one stored count serves every user.
        prefs.edit()
            .putStringSet(userKey(userId), next.map { it.toString() }.toSet())
            .putInt(countKey(songId), likeCount.coerceAtLeast(0))
            .apply()
    }

    @Synchronized
    fun syncFromServerSongs(userId: Int, songs: List<Song>): List<Song> {
        if (userId <= 0) return songs.map { it.copy(isLiked = false) }

        // Server likes are only added, so an id liked locally stays even when the server reports
        // it unliked.
        val merged = getLikedIds(userId).toMutableSet()
        val editor = prefs.edit()
        songs.forEach { song ->
            if (song.isLiked) {
                merged.add(song.id)
                editor.putInt(countKey(song.id), song.likeCount)
            }
        }
        editor.putStringSet(userKey(userId), merged.map { it.toString() }.toSet()).apply()

        return songs.map { song ->
            val liked = song.isLiked || merged.contains(song.id)
            val storedCount = prefs.getInt(countKey(song.id), song.likeCount)
            // Example: a liked song with server count 0 and no stored count resolves to 1, while
            // an unliked one resolves to 0; the result never drops below the server count.
            val resolvedCount = if (liked) maxOf(1, storedCount) else 0
            song.copy(
                isLiked = liked,
                likeCount = maxOf(song.likeCount, resolvedCount),
            )
        }
    }

    @Synchronized
    fun applyToSong(userId: Int, song: Song): Song {
        if (userId <= 0) return song.copy(isLiked = false)
        // Same merge as syncFromServerSongs for one song, but nothing is written.
        val liked = song.isLiked || getLikedIds(userId).contains(song.id)
        val storedCount = prefs.getInt(countKey(song.id), song.likeCount)
        val resolvedCount = if (liked) maxOf(1, storedCount) else 0
        return song.copy(
            isLiked = liked,
            likeCount = maxOf(song.likeCount, resolvedCount),
        )
    }
}
