/*
 * Builds a callback that first makes the given song the one being viewed and then navigates to the
 * song_detail page, so the song is set before the page changes.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class OpenSearchSongDetailAction(
    private val song: Song,
    private val currentViewSong: MutableState<Song?>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: MutableState<String>,
    private val navIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        currentViewSong.value = song
        navigateTo(navHistory, currentPage, navIndex, "song_detail")
    }
}
