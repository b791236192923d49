/*
 * Packages removing one song from one playlist as a no-argument function object, capturing every
 * argument handleRemoveFromPlaylist needs so it fits where a plain callback is expected.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RemoveFromPlaylistAction(
    private val song: Song,
    private val pl: PlaylistModel,
    private val isOnline: Boolean,
    private val scope: CoroutineScope,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val apiClient: PrivolinApiClient,
    private val isActionLoading: MutableState<Boolean>,
    private val activePlaylistSongs: MutableState<List<Song>>,
    private val playlists: MutableState<List<PlaylistModel>>
) : () -> Unit {
    override fun invoke() {
        // Only the two ids are passed on, not the song or playlist objects.
        handleRemoveFromPlaylist(isOnline, scope, toastMsg, apiClient, isActionLoading, activePlaylistSongs, playlists, song.id, pl.id)
    }
}
