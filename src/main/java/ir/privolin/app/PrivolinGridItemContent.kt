/*
 * Renders one song cell of a lazy grid as a SpotifySongCard and links its open, play, like and
 * download callbacks to action objects. The class holds the grid's items, the set of offline song
 * ids and the shared Compose state. Each callback builds a new action from that state and runs it
 * at once. Only the play and like actions get the player, stores and list states; opening gets
 * only the navigation state, and download gets the connectivity flag, toast state, scope, client
 * and context.
 */
package ir.privolin.app

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * The state holders are shared with the caller, so writes made by the actions are seen by every
 * reader of the same MutableState or SnapshotStateList. isOnline and offlineIds are plain values
 * fixed when the instance is built.
 */
class PrivolinGridItemContent(
    private val items: List<Song>,
    private val offlineIds: Set<Int>,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val likedStore: LikedSongsStore,
    private val offlineStore: OfflineMetadataStore,
    private val isOnline: Boolean,
    private val scope: CoroutineScope,
    private val apiClient: PrivolinApiClient,
    private val displayedHomeSongs: List<Song>,
    private val currentTrack: MutableState<Song?>,
    private val isPlaying: MutableState<Boolean>,
    private val currentViewSong: MutableState<Song?>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: MutableState<String>,
    private val navIndex: MutableState<Int>,
    private val historyStack: SnapshotStateList<Song>,
    private val recentPlayedIds: SnapshotStateList<Int>,
    private val playingContextList: MutableState<List<Song>>,
    private val user: MutableState<UserProfile?>,
    private val currentTimeMs: MutableState<Long>,
    private val durationMs: MutableState<Long>,
    private val offlineSongs: MutableState<List<Song>>,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val allArchiveSongs: MutableState<List<Song>>,
    private val featuredSongs: MutableState<List<Song>>,
    private val exploreSongs: MutableState<List<Song>>,
    private val activePlaylistSongs: MutableState<List<Song>>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must lie within items, or the lookup throws; items should be the list the grid was
        // sized from.
        val song = items[index]
        val currentSong = currentTrack.value
        // A song counts as current only if its id matches the loaded track and playback is
        // running, so a paused current track looks like any other card. Reading both states here
        // recomposes the card when either changes.
        val isCurrent = currentSong?.id == song.id && isPlaying.value
        // Offline status is a set lookup by id: id 7 with offlineIds {3, 7} marks the card
        // offline.
        val isOff = song.id in offlineIds

        // Play passes displayedHomeSongs, not items, to PlaySongAction, so the playing context can
        // differ from the grid's own list.
        SpotifySongCard(
            song = song,
            isCurrentSong = isCurrent,
            isOffline = isOff,
            onOpen = {
                OpenSongDetailAction(song, currentViewSong, navHistory, currentPage, navIndex)()
            },
            onPlay = {
                PlaySongAction(
                    song,
                    displayedHomeSongs,
                    exoPlayer,
                    isOnline,
                    currentTrack,
                    context,
                    historyStack,
                    recentPlayedIds,
                    offlineStore,
                    scope,
                    playingContextList,
                    likedStore,
                    user,
                    currentTimeMs,
                    durationMs,
                    offlineSongs,
                    apiClient
                )()
            },
            onLike = {
                ToggleLikeAction(
                    song,
                    isOnline,
                    scope,
                    toastMsg,
                    user,
                    navHistory,
                    currentPage,
                    navIndex,
                    likedStore,
                    historyStack,
                    offlineStore,
                    allArchiveSongs,
                    featuredSongs,
                    exploreSongs,
                    offlineSongs,
                    activePlaylistSongs,
                    playingContextList,
                    currentViewSong,
                    currentTrack,
                    apiClient
                )()
            },
            onDownload = {
                OfficialDownloadAction(song, isOnline, toastMsg, scope, apiClient, context)()
            }
        )
    }
}
