/*
 * Renders one row of a lazy song list. It reads the song at the given index and works out whether
 * that song is the playing track and whether it is stored offline. It then hands SongRowItem five
 * callbacks built from action objects. Shared player, navigation, library and toast state comes in
 * through the constructor as MutableState holders and snapshot lists, and each action gets only
 * the holders it needs.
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

/**
 * Row content for an indexed song list. Each row callback is remembered and
 * rebuilt only when one of the values it captures changes.
 */
internal class SongListItemContent(
    private val items: List<Song>,
    private val offlineIds: Set<Int>,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val likedStore: LikedSongsStore,
    private val offlineStore: OfflineMetadataStore,
    private val isOnline: Boolean,
    private val scope: CoroutineScope,
    private val apiClient: PrivolinApiClient,
    private val sortedExploreSongs: List<Song>,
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
    private val activePlaylistSongs: MutableState<List<Song>>,
    private val targetSongForModal: MutableState<Song?>,
) {
    @Composable
    operator fun invoke(listScope: LazyItemScope, index: Int) {
        // index must fall within items, or items[index] throws IndexOutOfBoundsException.
        val song = items[index]
        // A row counts as current only when its song id matches the current track and playback is
        // active; a paused current track gives false.
        val isSongPlaying = currentTrack.value?.id == song.id && isPlaying.value
        // Offline status is checked by id against the offlineIds set passed in, not against the
        // offlineSongs state.
        val isSongDownloaded = offlineIds.contains(song.id)
        
        // Keyed only on song, so the navigation state holders captured the first time are reused
        // for as long as the row shows that song.
        val openSong: () -> Unit = remember(song) {
            OpenSongDetailAction(song, currentViewSong, navHistory, currentPage, navIndex)
        }
        // Rebuilt when the song, sortedExploreSongs, the online flag or any listed service
        // changes; the MutableState holders it also receives are not part of the keys.
        val playSong: () -> Unit = remember(
            exoPlayer, context, likedStore, offlineStore, isOnline, scope, apiClient, song, sortedExploreSongs
        ) {
            PlaySongAction(
                song, sortedExploreSongs, exoPlayer, isOnline, currentTrack, context, 
                historyStack, recentPlayedIds, offlineStore, scope, playingContextList, 
                likedStore, user, currentTimeMs, durationMs, offlineSongs, apiClient
            )
        }
        
        // A change in connectivity rebuilds this, so the like acts on the current online flag.
        val onToggleLike: () -> Unit = remember(isOnline, likedStore, offlineStore, scope, apiClient, song) {
            ToggleLikeAction(
                song, isOnline, scope, toastMsg, user, navHistory, currentPage, navIndex, 
                likedStore, historyStack, offlineStore, allArchiveSongs, featuredSongs, 
                exploreSongs, offlineSongs, activePlaylistSongs, playingContextList, 
                currentViewSong, currentTrack, apiClient
            )
        }
        
        // Keyed only on song, like openSong; the holders it captures come from this instance's
        // constructor.
        val onAddToPlaylist: () -> Unit = remember(song) {
            ShowSongModalAction(
                song, user, toastMsg, navHistory, currentPage, navIndex, targetSongForModal
            )
        }
        
        // Also keyed on isOnline, so a download started after a connectivity change sees the new
        // flag.
        val onDownload: () -> Unit = remember(isOnline, scope, apiClient, context, song) {
            OfficialDownloadAction(song, isOnline, toastMsg, scope, apiClient, context)
        }

        // isCurrent gets the combined playing check, so a paused current track renders the same as
        // any other row.
        SongRowItem(
            song = song, isCurrent = isSongPlaying, isDownloaded = isSongDownloaded,
            onClickSong = openSong, onClickPlay = playSong, onToggleLike = onToggleLike,
            onAddToPlaylist = onAddToPlaylist, onDownload = onDownload,
        )
    }
}
