package ir.privolin.app

import kotlinx.coroutines.CoroutineScope
import kotlin.Pair

class RemoveFromPlaylistAction(
    private val song: Song,
    private val pl: PlaylistModel,
    private val isOnline: Boolean,
    private val scope: CoroutineScope,
    private val toastMsg: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
    private val apiClient: PrivolinApiClient,
    private val isActionLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val activePlaylistSongs: androidx.compose.runtime.MutableState<List<Song>>,
    private val playlists: androidx.compose.runtime.MutableState<List<PlaylistModel>>
) : () -> Unit {
    override fun invoke() {
        // Only the song and playlist ids reach the handler; isOnline is the value captured when
        // this action was built.
        handleRemoveFromPlaylist(isOnline, scope, toastMsg, apiClient, isActionLoading, activePlaylistSongs, playlists, song.id, pl.id)
    }
}
