/*
 * Renders one song row inside a lazy list. The invoke operator looks up the song at the given
 * index, works out whether it is the playing track, and builds one action object per row callback.
 * The constructor holds the shared player, stores, coroutine scope and Compose state holders that
 * those actions receive, so every row is wired to the same playback, navigation and library state.
 * Each action is remembered, so it is rebuilt only when one of its listed keys changes, and the
 * row itself is drawn by SongRowItem.
 */
package ir.privolin.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

class PrivolinNativeAppItemContent(
    private val items: List<Song>,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val likedStore: LikedSongsStore,
    private val offlineStore: OfflineMetadataStore,
    private val isOnline: Boolean,
    private val scope: CoroutineScope,
    private val apiClient: PrivolinApiClient,
    private val currentTrack: MutableState<Song?>,
    private val isPlaying: MutableState<Boolean>,
    private val currentViewSong: MutableState<Song?>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: MutableState<String>,
    private val navIndex: MutableState<Int>,
    private val offlineSongs: MutableState<List<Song>>,
    private val historyStack: SnapshotStateList<Song>,
    private val recentPlayedIds: SnapshotStateList<Int>,
    private val playingContextList: MutableState<List<Song>>,
    private val user: MutableState<UserProfile?>,
    private val currentTimeMs: MutableState<Long>,
    private val durationMs: MutableState<Long>,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val allArchiveSongs: MutableState<List<Song>>,
    private val featuredSongs: MutableState<List<Song>>,
    private val exploreSongs: MutableState<List<Song>>,
    private val activePlaylistSongs: MutableState<List<Song>>,
    private val targetSongForModal: MutableState<Song?>,
    private val offlineSongToDelete: MutableState<Song?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val song = items[index]
        // A row shows as playing only when its song id matches the current track's id and
        // isPlaying is true.
        val isCurrentlyPlaying = currentTrack.value?.id == song.id && isPlaying.value
        val onOpen = remember(song) { OpenSongDetailAction(song, currentViewSong, navHistory, currentPage, navIndex) }
        // The remember keys cover the song and the plain constructor values only. The state
        // holders are passed as the same objects each time, so changes to their values do not
        // rebuild the action.
        val onPlay = remember(exoPlayer, context, likedStore, offlineStore, isOnline, scope, apiClient, song) {
            PlaySong(song, offlineSongs, exoPlayer, isOnline, currentTrack, context, historyStack, recentPlayedIds, offlineStore, scope, playingContextList, likedStore, user, currentTimeMs, durationMs, apiClient)
        }
        val onToggleLike = remember(isOnline, likedStore, offlineStore, scope, apiClient, song) {
            ToggleLikeAction(song, isOnline, scope, toastMsg, user, navHistory, currentPage, navIndex, likedStore, historyStack, offlineStore, allArchiveSongs, featuredSongs, exploreSongs, offlineSongs, activePlaylistSongs, playingContextList, currentViewSong, currentTrack, apiClient)
        }
        val onAddToPlaylist = remember(song) { ShowSongModalAction(song, user, toastMsg, navHistory, currentPage, navIndex, targetSongForModal) }
        val onDownload = remember(isOnline, scope, apiClient, context, song) { OfficialDownloadAction(song, isOnline, toastMsg, scope, apiClient, context) }
        val onDelete = remember(song) { RemoveOfflineSong(song, offlineSongToDelete) }
        SongRowItem(song, isCurrentlyPlaying, true, onOpen, onPlay, onToggleLike, onAddToPlaylist, onDownload, onDelete)
    }
}
