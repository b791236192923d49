package ir.privolin.app

import android.content.Context
import org.json.JSONArray
import java.io.File

/**
 * Stores the offline song list as one JSON array file. Each read and write replaces the whole
 * file.
 */
class OfflineMetadataStore(private val context: Context) {
    private val storeDir = File(context.filesDir, "privolin_private_vault").apply { 
        mkdirs()
        val noMediaFile = File(this, ".nomedia")
        noMediaFile.createNewFile() // جلوگیری از اسکن شدن فایل‌ها توسط مدیا اسکنر اندروید
    }
    private val songsFile = File(storeDir, "offline_songs_v2.json")
    // The last list read or written whole, returned when a read fails.
    private var lastSongs: List<Song> = emptyList()

    @Synchronized
    fun getOfflineSongs(): List<Song> {
        // A missing file yields an empty list; an unreadable or malformed one the last list read or
        // written. Non-object entries are skipped.
        if (!songsFile.exists()) return emptyList()
        return try {
            val json = songsFile.readText(Charsets.UTF_8)
            val arr = JSONArray(json)
            val list = mutableListOf<Song>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // isOfflineSaved is forced to true on read and write, whatever was stored.
                list.add(Song.fromJson(obj).copy(isOfflineSaved = true))
            }
            lastSongs = list
            list
        } catch (e: Exception) {
            lastSongs
        }
    }

    @Synchronized
    private fun saveList(songs: List<Song>) {
        val arr = JSONArray()
        songs.forEach { arr.put(it.copy(isOfflineSaved = true).toJson()) }
        songsFile.writeText(arr.toString(), Charsets.UTF_8)
        lastSongs = songs
    }

    @Synchronized
    fun markSongAsCached(song: Song) {
        // Moves the song to the front and drops any earlier copy, so ids stay unique and the
        // newest is first.
        val list = getOfflineSongs().filter { it.id != song.id }.toMutableList()
        list.add(0, song.copy(isOfflineSaved = true))
        saveList(list)
    }

    @Synchronized
    fun updateOfflineSongIfPresent(song: Song) {
        val list = getOfflineSongs()
        if (list.any { it.id == song.id }) {
            // Only replaces an existing entry; an unknown id is never added.
            saveList(list.map { if (it.id == song.id) song.copy(isOfflineSaved = true) else it })
        }
    }

    @Synchronized
    fun removeSongFromCache(songId: Int): List<Song> {
        val updated = getOfflineSongs().filter { it.id != songId }
        saveList(updated)
        PrivolinPlayerManager.removeCachedTrack(context, songId)
        return updated
    }

    @Synchronized
    fun clearAllOfflineSongs(): List<Song> {
        val previous = getOfflineSongs()
        if (songsFile.exists()) songsFile.delete()
        // Ids are read before deleting, since the list is empty afterwards.
        PrivolinPlayerManager.clearAllCachedTracks(context, previous.map { it.id })
        return emptyList()
    }
}
