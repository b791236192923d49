package ir.privolin.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * isOnline is a plain Boolean copied at construction; a connectivity change after that is not seen
 * until a new action is built.
 */
class PlaySongAction(
    private val song: Song,
    private val activePlaylistSongs: androidx.compose.runtime.MutableState<List<Song>>,
    private val exoPlayer: ExoPlayer,
    private val isOnline: Boolean,
    private val currentTrack: androidx.compose.runtime.MutableState<Song>,
    private val context: Context,
    private val historyStack: SnapshotStateList<Song>,
    private val recentPlayedIds: SnapshotStateList<Int>,
    private val offlineStore: OfflineMetadataStore,
    private val scope: CoroutineScope,
    private val playingContextList: androidx.compose.runtime.MutableState<List<Song>>,
    private val likedStore: LikedSongsStore,
    private val user: androidx.compose.runtime.MutableState<UserProfile>,
    private val currentTimeMs: androidx.compose.runtime.MutableState<Long>,
    private val durationMs: androidx.compose.runtime.MutableState<Long>,
    private val offlineSongs: androidx.compose.runtime.MutableState<List<Song>>,
    private val apiClient: PrivolinApiClient
) : () -> Unit {
    override fun invoke() {
        // activePlaylistSongs is read when invoked, not when built, so playback uses the list as
        // it stands at the tap.
        handlePlaySong(exoPlayer, isOnline, currentTrack, context, historyStack, recentPlayedIds, offlineStore, scope, playingContextList, likedStore, user, currentTimeMs, durationMs, offlineSongs, apiClient, song, activePlaylistSongs.value)
    }
}
