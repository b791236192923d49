/*
 * A callable that records the chosen song in currentViewSong and then navigates to song_detail.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class OpenSongDetail(
    private val song: Song,
    private val currentViewSong: MutableState<Song?>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: MutableState<String>,
    private val navIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // This is set before navigateTo, so the state already holds the song when the page
        // changes.
        currentViewSong.value = song
        navigateTo(navHistory, currentPage, navIndex, "song_detail")
    }
}
