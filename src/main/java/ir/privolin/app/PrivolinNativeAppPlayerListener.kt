/*
 * Keeps shared Compose playback state in step with an ExoPlayer and recovers from online playback
 * errors. Player callbacks write the playing, buffering and duration values into the shared
 * states. When a track ends, the whole bundle of states, stores and clients given at construction
 * is forwarded to playNextTrack. On an online error it fetches the current song's details again in
 * the given coroutine scope, swaps in a newly built media item and resumes. Only one such refresh
 * is tried per track until the player next reaches READY.
 */
package ir.privolin.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PrivolinNativeAppPlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val isAudioLoading: MutableState<Boolean>,
    private val durationMs: MutableState<Long>,
    private val isOnline: Boolean,
    private val recentPlayedIds: SnapshotStateList<Int>,
    private val scope: CoroutineScope,
    private val currentTrack: MutableState<Song?>,
    private val repeatMode: MutableState<RepeatModeState>,
    private val offlineSongs: MutableState<List<Song>>,
    private val isShuffleOn: MutableState<Boolean>,
    private val context: Context,
    private val historyStack: SnapshotStateList<Song>,
    private val offlineStore: OfflineMetadataStore,
    private val playingContextList: MutableState<List<Song>>,
    private val likedStore: LikedSongsStore,
    private val user: MutableState<UserProfile?>,
    private val currentTimeMs: MutableState<Long>,
    private val apiClient: PrivolinApiClient,
    private val autoRelated: MutableState<Boolean>,
    private val allArchiveSongs: MutableState<List<Song>>,
    private val featuredSongs: MutableState<List<Song>>,
    private val exploreSongs: MutableState<List<Song>>,
    private val toastMsg: MutableState<Pair<String, Boolean>?>
) : Player.Listener {
    // The track whose link was refreshed after an error, until it plays again.
    private var refreshedTrackId: Int? = null

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Buffering is the only state that shows loading, so READY, ENDED and IDLE all clear it.
        isAudioLoading.value = (state == Player.STATE_BUFFERING)
        // Reaching READY shows the refreshed link works, so clearing the marker lets a later error
        // on the same track trigger one more refresh.
        if (state == Player.STATE_READY) refreshedTrackId = null
        // Duration is copied only when positive, because ExoPlayer reports an unknown duration as
        // the negative C.TIME_UNSET, which would otherwise overwrite a known value.
        if (state == Player.STATE_READY && exoPlayer.duration > 0L) {
            durationMs.value = exoPlayer.duration
        }
        if (state == Player.STATE_ENDED) {
            // A finished track hands control to playNextTrack with every piece of shared state
            // this listener holds, plus a final true argument.
            playNextTrack(
                exoPlayer, isOnline, recentPlayedIds, scope, currentTrack, repeatMode, offlineSongs,
                isShuffleOn, context, historyStack, offlineStore, playingContextList, likedStore, user,
                currentTimeMs, durationMs, apiClient, autoRelated, isAudioLoading, allArchiveSongs,
                featuredSongs, exploreSongs, toastMsg, true
            )
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Loading is cleared before any branch, so the buffering indicator stops on every error
        // path, including the early returns below.
        isAudioLoading.value = false
        
        // حالت آفلاین: فقط پیام خطا نمایش داده می‌شود
        if (!isOnline) {
            showToast(toastMsg, "این بخش از آهنگ قبلاً در حالت آنلاین گوش داده نشده است", true)
            return
        }

        // حالت آنلاین: سیستم به صورت خودکار لینک را تجدید و پخش را ادامه می‌دهد
        val track = currentTrack.value ?: return
        // A refreshed link that fails too shows the error instead of refreshing again.
        if (refreshedTrackId == track.id) {
            showToast(toastMsg, "خطا در پخش قطعه صوتی", true)
            return
        }
        // The marker is set before the fetch starts, so a second error that arrives while the
        // request is still running shows the error toast instead of starting another refresh.
        refreshedTrackId = track.id
        scope.launch {
            // A null result means no fresh detail came back, which ends in the error toast instead
            // of retrying.
            val freshDetail = apiClient.fetchSongDetail(track.id)
            if (freshDetail != null) {
                // The fetched detail is passed through the liked-songs store and user, so the song
                // that replaces the current track keeps its like state.
                val syncedSong = applyLikeToSingleSong(likedStore, user, freshDetail)
                currentTrack.value = syncedSong
                offlineStore.markSongAsCached(syncedSong)
                
                // The failed item is replaced with one built from the refreshed song, and prepare
                // must follow setMediaItem before play can load it.
                exoPlayer.setMediaItem(buildMediaItemForSong(syncedSong))
                exoPlayer.prepare()
                exoPlayer.play()
            } else {
                showToast(toastMsg, "خطا در پخش قطعه صوتی", true)
            }
        }
    }
}
