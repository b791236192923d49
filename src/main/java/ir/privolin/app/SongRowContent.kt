/*
 * Renders one ranked song row of a lazy list and connects its taps to action objects. The class is
 * built once with the list, a rank offset and many shared state holders, store and client
 * references; each call to invoke reads the song at the given index, works out its rank and
 * whether it is the playing track, then builds remembered action callbacks for opening details,
 * playing, liking, downloading and removing from a playlist. A row tap opens details, the cover
 * tap plays, and the trailing icon buttons fire the other three actions. The actions get the
 * MutableState holders themselves rather than their values, so what they write is seen by every
 * composable reading the same holders.
 */
package ir.privolin.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Composable content for a single ranked song row of a lazy list.
 */
internal class SongRowContent(
    private val items: List<Song>,
    private val startOffset: Int,
    // State values needed to derive booleans
    private val currentTrack: MutableState<Song?>,
    private val isPlaying: MutableState<Boolean>,
    // Action-block inputs
    private val currentViewSong: MutableState<Song?>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: MutableState<String>,
    private val navIndex: MutableState<Int>,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val likedStore: LikedSongsStore,
    private val offlineStore: OfflineMetadataStore,
    private val isOnline: Boolean,
    private val scope: CoroutineScope,
    private val apiClient: PrivolinApiClient,
    private val activePlaylistSongs: MutableState<List<Song>>,
    private val historyStack: SnapshotStateList<Song>,
    private val recentPlayedIds: SnapshotStateList<Int>,
    private val playingContextList: MutableState<List<Song>>,
    private val user: MutableState<UserProfile?>,
    private val currentTimeMs: MutableState<Long>,
    private val durationMs: MutableState<Long>,
    private val offlineSongs: MutableState<List<Song>>,
    private val pl: PlaylistModel,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val allArchiveSongs: MutableState<List<Song>>,
    private val featuredSongs: MutableState<List<Song>>,
    private val exploreSongs: MutableState<List<Song>>,
    private val isActionLoading: MutableState<Boolean>,
    private val playlists: MutableState<List<PlaylistModel>>
) {
    // Operator form lets a built instance be called like a composable function from a lazy list
    // item block; index must be a valid position in items, since items[index] throws otherwise.
    @Composable
    operator fun invoke(rowScope: LazyItemScope, index: Int) {
        val song = items[index]
        // Both conditions must hold, so a loaded but paused track still shows the play icon and a
        // white title; only an active, matching id switches to pause and green.
        val isCurrent = currentTrack.value?.id == song.id && isPlaying.value
        // Ranks are one-based and continue across pages: with startOffset 20, index 0 shows rank
        // 21 and index 4 shows rank 25.
        val rank = startOffset + index + 1

        // ── Action blocks ────────────────────────────────────────────
        val onRowClick = remember(song) {
            OpenSongDetailAction(song, currentViewSong, navHistory, currentPage, navIndex)
        }
        // The keys list the plain references and the song but not the MutableState holders, so
        // swapping a holder without changing any key keeps the earlier PlaySongAction.
        val onPlay = remember(exoPlayer, context, likedStore, offlineStore,
            isOnline, scope, apiClient, song) {
            PlaySongAction(
                song, activePlaylistSongs, exoPlayer, isOnline, currentTrack,
                context, historyStack, recentPlayedIds, offlineStore, scope,
                playingContextList, likedStore, user, currentTimeMs, durationMs,
                offlineSongs, apiClient
            )
        }
        // Rebuilt when connectivity, stores, scope, client or song change; the toast, navigation
        // and song list holders are captured as they were when the action was first created.
        val onToggleLike = remember(isOnline, likedStore, offlineStore, scope,
            apiClient, song) {
            ToggleLikeAction(
                song, isOnline, scope, toastMsg, user, navHistory, currentPage,
                navIndex, likedStore, historyStack, offlineStore, allArchiveSongs,
                featuredSongs, exploreSongs, offlineSongs, activePlaylistSongs,
                playingContextList, currentViewSong, currentTrack, apiClient
            )
        }
        // Depends on isOnline, so a change in connectivity yields a fresh download action holding
        // the new flag.
        val onDownload = remember(isOnline, scope, apiClient, context, song) {
            OfficialDownloadAction(song, isOnline, toastMsg, scope, apiClient, context)
        }
        // pl is part of the key, so the same song in another playlist gets its own removal action
        // aimed at that playlist.
        val onRemoveFromPlaylist = remember(isOnline, scope, apiClient, song, pl) {
            RemoveFromPlaylistAction(
                song, pl, isOnline, scope, toastMsg, apiClient, isActionLoading,
                activePlaylistSongs, playlists
            )
        }

        // ── UI ───────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(bgCard)
                .clickable(onClick = onRowClick)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) lets the rank, cover and text block take all width left after the
            // trailing buttons, which keep their natural size.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f)
            ) {
                // A fixed 26dp width keeps covers and titles lined up whether the rank has one,
                // two or three digits.
                Text(
                    "$rank", color = textSecondary, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.width(26.dp)
                )
                // The clickable on this 42dp box handles a tap here with onPlay, rather than
                // letting the row's detail action run.
                Box(
                    Modifier.size(42.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onPlay),
                    contentAlignment = Alignment.Center
                ) {
                    // The cover is requested at sizePx 120 and fills the 42dp box, clipped to its
                    // 8dp corners.
                    OptimizedCoverImage(
                        url = song.fullCoverUrl,
                        contentDescription = song.title,
                        modifier = Modifier.fillMaxSize(),
                        sizePx = 120
                    )
                    // A 40% black layer over the cover keeps the green play or pause icon visible
                    // on light artwork.
                    Box(
                        Modifier.fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.4f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            if (isCurrent) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = null,
                            tint = spotifyGreen, modifier = Modifier.size(18.dp)
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // Weight inside the inner row gives the title and artist the space left after the
                // rank and cover; maxLines 1 keeps each to a single line.
                Column(Modifier.weight(1f)) {
                    Text(
                        song.title,
                        color = if (isCurrent) spotifyGreen else Color.White,
                        fontWeight = FontWeight.Bold, fontSize = 13.sp,
                        maxLines = 1
                    )
                    Text(
                        song.displayArtist, color = textSecondary, fontSize = 11.sp,
                        maxLines = 1
                    )
                }
            }
            // Trailing controls are spaced 4dp apart, and each button is fixed at 30dp so the row
            // height stays stable.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                QualityBadgeView(song)
                IconButton(
                    onClick = onToggleLike,
                    modifier = Modifier.size(30.dp)
                ) {
                    SongLikeIcon(song)
                }
                IconButton(
                    onClick = onDownload,
                    modifier = Modifier.size(30.dp)
                ) {
                    ComposableSingletonsMainActivity.downloadIcon()
                }
                IconButton(
                    onClick = onRemoveFromPlaylist,
                    modifier = Modifier.size(30.dp)
                ) {
                    ComposableSingletonsMainActivity.removeFromListIcon()
                }
            }
        }
    }
}
