/*
 * Checks that navigateTo acts like a browser history: after a step back, navigating drops every
 * entry past the index, then appends, and page and index follow the new entry.
 */
package ir.privolin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test

class NavigationTest {
    @Test
    fun navigatingAfterGoingBackDropsTheForwardEntries() {
        val history = mutableStateListOf("home")
        val page = mutableStateOf("home")
        val index = mutableStateOf(0)
        navigateTo(history, page, index, "search")
        navigateTo(history, page, index, "song_detail")
        // Setting the index to 1 stands for a back step. song_detail then lies ahead of the index
        // and is discarded.
        index.value = 1
        navigateTo(history, page, index, "playlists")
        assertEquals(listOf("home", "search", "playlists"), history.toList())
        assertEquals(2, index.value)
        assertEquals("playlists", page.value)
    }
}
