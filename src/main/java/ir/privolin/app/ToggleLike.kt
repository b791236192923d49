/*
 * A click action that passes one song to handleToggleLike together with every song state it holds.
 * That covers the archive, featured, explore, offline, playlist and playing-context lists, plus
 * the viewed song and the current track. Navigation state, user, both stores, scope, toast state
 * and apiClient go along as well, and all the work happens in handleToggleLike.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * song and isOnline are values fixed at construction; the remaining fields are references to
 * shared state or services, read at click time.
 */
private class ToggleLike(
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
    private val apiClient: PrivolinApiClient,
) : () -> Unit {
    /**
     * Named arguments bind each field to the handleToggleLike parameter of the same name, so the
     * many same-typed List<Song> states cannot be passed in the wrong order.
     */
    override fun invoke() {
        handleToggleLike(
            isOnline = isOnline,
            scope = scope,
            toastMsg = toastMsg,
            user = user,
            navHistory = navHistory,
            currentPage = currentPage,
            navIndex = navIndex,
            likedStore = likedStore,
            historyStack = historyStack,
            offlineStore = offlineStore,
            allArchiveSongs = allArchiveSongs,
            featuredSongs = featuredSongs,
            exploreSongs = exploreSongs,
            offlineSongs = offlineSongs,
            activePlaylistSongs = activePlaylistSongs,
            playingContextList = playingContextList,
            currentViewSong = currentViewSong,
            currentTrack = currentTrack,
            apiClient = apiClient,
            song = song,
        )
    }
}
