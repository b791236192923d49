/*
 * Tests LikedSongsStore and OfflineMetadataStore on the Robolectric application context. Likes are
 * kept per user id and merged into server songs. The offline list keeps newest first, updates only
 * songs it holds, and removes one song or all of them.
 */
package ir.privolin.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun song(id: Int, liked: Boolean = false, likes: Int = 0) =
        Song.fromJson(JSONObject().put("id", id).put("title", "s$id").put("is_liked", liked).put("like_count", likes))

    @Test
    fun likedStoreMergesServerLikesPerUser() {
        val store = LikedSongsStore(context)
        // User 7 marks song 2 as liked locally, with a count of 3.
        store.setSongLiked(7, 2, true, 3)
        // Song 1, liked on the server, keeps 5 likes. Song 2, unliked on the server, stays liked
        // with the local count 3. Song 3 stays unliked with 4. The server's like on song 1 is
        // stored too, so user 7's ids become {1, 2}. For user 0 a server like is not applied.
        val merged = store.syncFromServerSongs(7, listOf(song(1, liked = true, likes = 5), song(2), song(3, likes = 4)))
        assertEquals(listOf(true, true, false), merged.map { it.isLiked })
        assertEquals(listOf(5, 3, 4), merged.map { it.likeCount })
        assertEquals(setOf(1, 2), store.getLikedIds(7))
        assertTrue(store.getLikedIds(8).isEmpty())
        assertFalse(store.syncFromServerSongs(0, listOf(song(1, liked = true))).single().isLiked)
        store.setSongLiked(7, 2, false, 2)
        assertFalse(store.applyToSong(7, song(2)).isLiked)
    }

    @Test
    fun offlineStoreKeepsNewestFirstAndRemoves() {
        val store = OfflineMetadataStore(context)
        store.markSongAsCached(song(1))
        store.markSongAsCached(song(2))
        // Marking song 1 again moves it to the front and replaces its data with the 9-like copy.
        store.markSongAsCached(song(1, likes = 9))
        assertEquals(listOf(1, 2), store.getOfflineSongs().map { it.id })
        assertTrue(store.getOfflineSongs().all { it.isOfflineSaved })
        // Only songs already present are updated. Song 2 takes the liked copy, whose count reads
        // 1, and song 3 is not added.
        store.updateOfflineSongIfPresent(song(2, liked = true))
        store.updateOfflineSongIfPresent(song(3))
        assertEquals(listOf(9, 1), store.getOfflineSongs().map { it.likeCount })
        assertEquals(listOf(1), store.removeSongFromCache(2).map { it.id })
        assertTrue(store.clearAllOfflineSongs().isEmpty())
        // A new store instance sees the cleared list, so clearing is not limited to one instance.
        assertTrue(OfflineMetadataStore(context).getOfflineSongs().isEmpty())
    }
}
