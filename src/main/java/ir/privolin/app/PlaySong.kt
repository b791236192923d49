/*
 * A click action that forwards one song to handlePlaySong with the player, connectivity, history,
 * store, like, timing and API state. It does no work of its own. Most fields are MutableState or
 * SnapshotStateList references, so handlePlaySong sees their values as they are at the tap.
 * isOnline is a plain Boolean, though, and it is fixed when the object is built.
 */
package ir.privolin.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * song is the track this tap targets; every other field is shared state or a service passed
 * through unchanged.
 */
class PlaySong(
    private val song: Song,
    private val offlineSongs: MutableState<List<Song>>,
    private val exoPlayer: ExoPlayer,
    private val isOnline: Boolean,
    private val currentTrack: MutableState<Song?>,
    private val context: Context,
    private val historyStack: SnapshotStateList<Song>,
    private val recentPlayedIds: SnapshotStateList<Int>,
    private val offlineStore: OfflineMetadataStore,
    private val scope: CoroutineScope,
    private val playingContextList: MutableState<List<Song>>,
    private val likedStore: LikedSongsStore,
    private val user: MutableState<UserProfile?>,
    private val currentTimeMs: MutableState<Long>,
    private val durationMs: MutableState<Long>,
    private val apiClient: PrivolinApiClient,
) : () -> Unit {
    /**
     * Named arguments tie each field to the handlePlaySong parameter of the same name, which
     * guards against mixing up the several same-typed list and state parameters.
     */
    override fun invoke() {
        // offlineSongs.value is read at tap time rather than at construction, and passed alongside
        // the live offlineSongs state.
        handlePlaySong(
            exoPlayer = exoPlayer,
            isOnline = isOnline,
            currentTrack = currentTrack,
            context = context,
            historyStack = historyStack,
            recentPlayedIds = recentPlayedIds,
            offlineStore = offlineStore,
            scope = scope,
            playingContextList = playingContextList,
            likedStore = likedStore,
            user = user,
            currentTimeMs = currentTimeMs,
            durationMs = durationMs,
            offlineSongs = offlineSongs,
            apiClient = apiClient,
            song = song,
            currentOfflineSongs = offlineSongs.value,
        )
    }
}
