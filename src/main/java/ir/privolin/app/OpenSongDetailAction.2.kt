package ir.privolin.app

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A click handler for one song, usable wherever a () -> Unit is expected.
 */
class OpenSongDetailAction(
    private val song: Song,
    private val currentViewSong: androidx.compose.runtime.MutableState<Song>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: androidx.compose.runtime.MutableState<String>,
    private val navIndex: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The song is stored before navigating, so the detail page already sees the chosen song
        // when it opens.
        currentViewSong.value = song
        navigateTo(navHistory, currentPage, navIndex, "song_detail")
    }
}
