/*
 * Builds the same toggle-like callback for a song shown in a list. It keeps the song together with
 * connectivity, scope, toast, user, navigation, stores and every song-list holder, and hands them
 * to handleToggleLike when invoked.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class ToggleLikeFromListAction(
    private val song: Song,
    private val isOnline: Boolean,
    private val scope: CoroutineScope,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val user: MutableState<UserProfile?>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: MutableState<String>,
    private val navIndex: MutableState<Int>,
    private val likedStore: LikedSongsStore,
    private val historyStack: SnapshotStateList<Song>,
    private val offlineStore: OfflineMetadataStore,
    private val allArchiveSongs: MutableState<List<Song>>,
    private val featuredSongs: MutableState<List<Song>>,
    private val exploreSongs: MutableState<List<Song>>,
    private val offlineSongs: MutableState<List<Song>>,
    private val activePlaylistSongs: MutableState<List<Song>>,
    private val playingContextList: MutableState<List<Song>>,
    private val currentViewSong: MutableState<Song?>,
    private val currentTrack: MutableState<Song?>,
    private val apiClient: PrivolinApiClient
) : () -> Unit {
    /**
     * The arguments follow the handler's order, not the constructor's: isOnline comes first,
     * apiClient comes just before song, and song comes last. Keep that mapping when adding a
     * parameter.
     */
    override fun invoke() = handleToggleLike(isOnline, scope, toastMsg, user, navHistory, currentPage, navIndex, likedStore, historyStack, offlineStore, allArchiveSongs, featuredSongs, exploreSongs, offlineSongs, activePlaylistSongs, playingContextList, currentViewSong, currentTrack, apiClient, song)
}
