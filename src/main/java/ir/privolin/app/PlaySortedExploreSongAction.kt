/*
 * Wraps playback of one song from a sorted explore list into a no-argument callback. It hands the
 * player, shared state, stores and API client to handlePlaySong.
 */
package ir.privolin.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

internal class PlaySortedExploreSongAction(
    private val song: Song,
    private val sortedExploreSongs: List<Song>,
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
     * sortedExploreSongs is a plain List reference captured when the action is built, unlike a
     * MutableState that would be read on each call. A different ordering therefore needs a new
     * instance of this action.
     */
    override fun invoke() = handlePlaySong(exoPlayer, isOnline, currentTrack, context, historyStack, recentPlayedIds, offlineStore, scope, playingContextList, likedStore, user, currentTimeMs, durationMs, offlineSongs, apiClient, song, sortedExploreSongs)
}
