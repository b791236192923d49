/*
 * A no-argument callback that marks its song as viewed, then opens the song detail page.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SongDetailOpener(
    private val song: Song,
    private val currentViewSong: MutableState<Song?>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: MutableState<String>,
    private val navIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Set first, so the detail page opens with this song already chosen.
        currentViewSong.value = song
        navigateTo(navHistory, currentPage, navIndex, "song_detail")
    }
}
