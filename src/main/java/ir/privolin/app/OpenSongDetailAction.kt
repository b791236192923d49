/*
 * Turns a song tap into a callback that stores the song in currentViewSong and only afterwards
 * calls navigateTo with song_detail, using the shared history, page and index holders.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class OpenSongDetailAction(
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
