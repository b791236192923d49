package ir.privolin.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * All inputs are fixed at construction. isOnline is a plain Boolean, not a state, so a later
 * connectivity change is not seen by this instance.
 */
internal class PlaySongAction(
    private val song: Song,
    private val displayedHomeSongs: List<Song>,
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
    private val apiClient: PrivolinApiClient,
    private val activePlaylistSongs: MutableState<List<Song>>? = null,
) : () -> Unit {
    /**
     * Built from a list state instead of a list: the state is read at the tap.
     */
    constructor(song: Song, activePlaylistSongs: MutableState<List<Song>>, exoPlayer: ExoPlayer, isOnline: Boolean, currentTrack: MutableState<Song?>, context: Context, historyStack: SnapshotStateList<Song>, recentPlayedIds: SnapshotStateList<Int>, offlineStore: OfflineMetadataStore, scope: CoroutineScope, playingContextList: MutableState<List<Song>>, likedStore: LikedSongsStore, user: MutableState<UserProfile?>, currentTimeMs: MutableState<Long>, durationMs: MutableState<Long>, offlineSongs: MutableState<List<Song>>, apiClient: PrivolinApiClient) :
        this(song, emptyList(), exoPlayer, isOnline, currentTrack, context, historyStack, recentPlayedIds, offlineStore, scope, playingContextList, likedStore, user, currentTimeMs, durationMs, offlineSongs, apiClient, activePlaylistSongs)

    override fun invoke() {
        // The argument order must follow handlePlaySong's parameters. The chosen song and the list
        // it came from are passed last.
        // activePlaylistSongs is read when invoked, not when built, so playback uses the list as
        // it stands at the tap.
        handlePlaySong(exoPlayer, isOnline, currentTrack, context, historyStack, recentPlayedIds, offlineStore, scope, playingContextList, likedStore, user, currentTimeMs, durationMs, offlineSongs, apiClient, song, activePlaylistSongs?.value ?: displayedHomeSongs)
    }
}
