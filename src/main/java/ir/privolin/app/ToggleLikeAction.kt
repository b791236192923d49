/*
 * Bundles a song with the like and offline stores, the song-list holders, navigation state and the
 * API client into a no-argument callback. When invoked, it passes all of them to handleToggleLike.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * isOnline is a Boolean captured at construction, so the action keeps the connectivity value it
 * was built with. The remaining fields are state holders, stores, a scope or the client, which the
 * handler can read or change when it runs.
 */
internal class ToggleLikeAction(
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
     * The argument order differs from the constructor, and song goes last.
     */
    // Nothing is read here; the state holders themselves are passed, so the handler sees their
    // values at call time.
    override fun invoke() = handleToggleLike(isOnline, scope, toastMsg, user, navHistory, currentPage, navIndex, likedStore, historyStack, offlineStore, allArchiveSongs, featuredSongs, exploreSongs, offlineSongs, activePlaylistSongs, playingContextList, currentViewSong, currentTrack, apiClient, song)
}
