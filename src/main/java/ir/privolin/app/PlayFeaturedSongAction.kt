/*
 * Turns a tap on a featured song into a no-argument callback that starts playback through
 * handlePlaySong. It hands over the player, the shared playback and history state, the stores and
 * the API client.
 */
package ir.privolin.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

internal class PlayFeaturedSongAction(
    private val song: Song,
    private val featuredSongs: MutableState<List<Song>>,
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
    private val offlineSongs: MutableState<List<Song>>,
    private val apiClient: PrivolinApiClient
) : () -> Unit {
    /**
     * featuredSongs.value is read when the callback runs, not when it is built. The list handed
     * over as the playing context is whatever the featured list holds at the moment of the tap.
     */
    override fun invoke() = handlePlaySong(exoPlayer, isOnline, currentTrack, context, historyStack, recentPlayedIds, offlineStore, scope, playingContextList, likedStore, user, currentTimeMs, durationMs, offlineSongs, apiClient, song, featuredSongs.value)
}
