/*
 * Runs executeOptimizedSearch over an in-memory list of offline songs. It checks the filtered
 * explore list, the page reset, the loading flag, and that a newer search replaces the pending one
 * held in job.
 */
package ir.privolin.app

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private fun song(id: Int, title: String, style: Int, track: Int) = Song.fromJson(
        JSONObject().put("id", id).put("title", title).put("style_num", style).put("track_number", "$track")
    )

    @Test
    fun offlineSearchFiltersTheOfflineSongsAndOnlyTheLastSearchLands() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val offline = mutableStateOf(
            listOf(song(1, "باران", 1, 1), song(2, "باران دوم", 1, 5), song(3, "باران", 3, 2), song(4, "برف", 1, 2))
        )
        val explore = mutableStateOf(emptyList<Song>())
        val page = mutableStateOf(4)
        val loading = mutableStateOf(false)
        val job = mutableStateOf<Job?>(null)
        // Keyword, style and bounds are passed both as new state holders and as plain values. job
        // is shared, so each call sees the previous search.
        fun CoroutineScope.search(keyword: String, style: MusicStyle?, min: String, max: String, debounceMs: Long) = executeOptimizedSearch(
            this, mutableStateOf(keyword), mutableStateOf(style), mutableStateOf(min), mutableStateOf(max), job, false,
            PrivolinApiClient(context), page, mutableStateOf(emptyList()), offline, explore, loading,
            LikedSongsStore(context), mutableStateOf(null), keyword, style, min, max, debounceMs
        )
        runBlocking {
            // This search waits 500 ms before running. The next call replaces it, so its result
            // (song 4) must never reach explore.
            search("برف", null, "", "", 500)
            search("باران", StyleCatalog.getById(1), "", "4", 0)
            job.value?.join()
            // Style 1, keyword باران, tracks up to 4: only song 1 passes. Song 2 has track 5, song
            // 3 style 3, and song 4 lacks the keyword. The page is reset from 4 to 1.
            assertEquals(listOf(1), explore.value.map { it.id })
            assertEquals(1, page.value)
            assertFalse(loading.value)
            search("", null, "2", "", 0)
            job.value?.join()
            // No keyword, no style, tracks from 2: songs 2, 3 and 4 (tracks 5, 2 and 2) pass; song
            // 1 with track 1 is dropped.
            assertEquals(listOf(2, 3, 4), explore.value.map { it.id })
        }
        // the cancelled first search never lands, even after the scope has run out
        assertEquals(listOf(2, 3, 4), explore.value.map { it.id })
    }
}
