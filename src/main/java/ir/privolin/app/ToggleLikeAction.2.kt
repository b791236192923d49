package ir.privolin.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlin.Pair

/**
 * Bundles one song with every state holder handleToggleLike takes; holders stay live state, but
 * isOnline is fixed when the action is built.
 */
class ToggleLikeAction(
    private val song: Song,
    private val isOnline: Boolean,
    private val scope: CoroutineScope,
    private val toastMsg: androidx.compose.runtime.MutableState<Pair<String, Boolean>>,
    private val user: androidx.compose.runtime.MutableState<UserProfile>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: androidx.compose.runtime.MutableState<String>,
    private val navIndex: androidx.compose.runtime.MutableState<Int>,
    private val likedStore: LikedSongsStore,
    private val historyStack: SnapshotStateList<Song>,
    private val offlineStore: OfflineMetadataStore,
    private val allArchiveSongs: androidx.compose.runtime.MutableState<List<Song>>,
    private val featuredSongs: androidx.compose.runtime.MutableState<List<Song>>,
    private val exploreSongs: androidx.compose.runtime.MutableState<List<Song>>,
    private val offlineSongs: androidx.compose.runtime.MutableState<List<Song>>,
    private val activePlaylistSongs: androidx.compose.runtime.MutableState<List<Song>>,
    private val playingContextList: androidx.compose.runtime.MutableState<List<Song>>,
    private val currentViewSong: androidx.compose.runtime.MutableState<Song>,
    private val currentTrack: androidx.compose.runtime.MutableState<Song>,
    private val apiClient: PrivolinApiClient
) : () -> Unit {
    override fun invoke() {
        // Nothing is read here; the state holders themselves are passed, so the handler sees their
        // values at call time.
        handleToggleLike(isOnline, scope, toastMsg, user, navHistory, currentPage, navIndex, likedStore, historyStack, offlineStore, allArchiveSongs, featuredSongs, exploreSongs, offlineSongs, activePlaylistSongs, playingContextList, currentViewSong, currentTrack, apiClient, song)
    }
}
