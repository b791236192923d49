/*
 * Draws one song row in a lazy grid: a 56dp clickable card with the cover, title and artist, and a
 * round play button at the right end. The class holds shared screen state, the player and the
 * stores, and the grid calls invoke with each cell's index. A tap on the card builds an
 * OpenSongDetailAction from the navigation state. A tap on the button builds a
 * PlayFeaturedSongAction from the player, stores and playback state. Each action runs as soon as
 * it is built. Title color and button icon are read from currentTrack and isPlaying during
 * composition, so a change to either recomposes the row.
 */
package ir.privolin.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * The class keeps no state of its own. Each constructor value is either read for display or handed
 * on to one of the two actions.
 */
class PrivolinNativeAppGridItemContent(
    private val items: List<Song>,
    private val currentTrack: MutableState<Song?>,
    private val isPlaying: MutableState<Boolean>,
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
    private val featuredSongs: MutableState<List<Song>>,
    private val historyStack: SnapshotStateList<Song>,
    private val recentPlayedIds: SnapshotStateList<Int>,
    private val playingContextList: MutableState<List<Song>>,
    private val user: MutableState<UserProfile?>,
    private val currentTimeMs: MutableState<Long>,
    private val durationMs: MutableState<Long>,
    private val offlineSongs: MutableState<List<Song>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The grid's item count must match items.size, since an index outside items throws
        // IndexOutOfBoundsException.
        val song = items[index]
        val current = currentTrack.value
        // Highlight the row only while this song is the one playing
        val isCurrentPlaying = current != null && current.id == song.id && isPlaying.value

        // Keyed only on song because the navigation state holders are constructor vals that never
        // change for this instance.
        val onOpen: () -> Unit = remember(song) {
            {
                // A fresh action object is built on every tap and invoked at once.
                OpenSongDetailAction(song, currentViewSong, navHistory, currentPage, navIndex)()
            }
        }

        // Clip comes before background so the fill follows the 10dp corners. Clickable comes
        // before padding so the whole card, including the 8dp right gap, takes taps. SpaceBetween
        // pins the button to the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF1F1F23))
                .border(0.5.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(10.dp))
                .clickable(onClick = onOpen)
                .padding(end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the cover and text all width the button leaves, so a long title is cut
            // with an ellipsis instead of pushing the button off the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The square cover fills the row's full 56dp height.
                OptimizedCoverImage(song.fullCoverUrl, song.title, Modifier.size(56.dp), 140)
                Spacer(Modifier.width(8.dp))
                // Weight bounds the text column's width, which maxLines and Ellipsis need to cut
                // text to one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = song.title,
                        color = if (isCurrentPlaying) spotifyGreen else Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = song.displayArtist,
                        color = textSecondary,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Every key except song is a constructor val, so the lambda is rebuilt only when the
            // row's song changes. State holders are passed as objects, not as their current
            // values.
            val onPlay: () -> Unit = remember(exoPlayer, context, likedStore, offlineStore, isOnline, scope, apiClient, song) {
                {
                    PlayFeaturedSongAction(
                        song, featuredSongs, exoPlayer, isOnline, currentTrack, context, historyStack,
                        recentPlayedIds, offlineStore, scope, playingContextList, likedStore, user,
                        currentTimeMs, durationMs, offlineSongs, apiClient,
                    )()
                }
            }
            // Padding comes before size, so the 10dp and 5dp gaps sit outside the 25dp green
            // circle that clip and background draw.
            IconButton(
                onClick = onPlay,
                modifier = Modifier
                    .padding(start = 10.dp, end = 5.dp)
                    .size(25.dp)
                    .clip(CircleShape)
                    .background(spotifyGreen)
                    .padding(0.dp),
            ) {
                // Shows pause while this row's song is playing; the click always calls
                // PlayFeaturedSongAction either way.
                Icon(
                    imageVector = if (isCurrentPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    tint = Color.Black,
                )
            }
        }
    }
}
