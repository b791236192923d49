/*
 * Draws the song rows, home-grid cards and quality badges, and sends each tap to a callback that
 * the caller passes in. Covers for rows and cards come from OptimizedCoverImage. It downloads the
 * bytes through the player manager's OkHttp client on the IO dispatcher, decodes them at a reduced
 * power-of-two size, and shows a note-icon placeholder until a bitmap exists. None of these views
 * keeps its own state apart from the loaded cover. The song, the current-song flag and the offline
 * flag all come from the caller, so a row or card changes only when those inputs change.
 */
package ir.privolin.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.OfflinePin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * ARGB colours shared by the row, the card, the badge and the cover placeholder.
 */
val spotifyGreen = Color(0xFF1DB954)
val textPrimary = Color(0xFFFFFFFF)
val textSecondary = Color(0xFFB3B3B3)
val dangerRose = Color(0xFFF43F5E)
val bgCard = Color(0xFF1E1E22)

/**
 * A cover fetched through the app's OkHttp client and decoded down to about sizePx; a plain
 * placeholder shows while loading or on failure.
 */
@Composable
fun OptimizedCoverImage(url: String, contentDescription: String?, modifier: Modifier, sizePx: Int) {
    // The state starts as null, so the placeholder draws first. It is keyed on url and sizePx, so
    // a change to either cancels the running load and starts a new one. A failed load is not
    // retried until one of the keys changes.
    val image by produceState<ImageBitmap?>(null, url, sizePx) {
        // Network and decoding run on Dispatchers.IO, and only the finished bitmap is handed back
        // to composition.
        value = withContext(Dispatchers.IO) {
            try {
                // When the player manager has no API client yet, the result is null and the
                // placeholder stays.
                val client = PrivolinPlayerManager.apiClient?.okHttpClient ?: return@withContext null
                // use closes the response whether or not the read succeeds. A non-2xx status or a
                // missing body gives null.
                val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.bytes() else null
                } ?: return@withContext null
                // The first decode only fills outWidth and outHeight, without allocating pixels.
                // On undecodable bytes both are -1, so the loop below does not run and the second
                // decode returns null.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // The sample doubles while one more halving would still leave both sides at or
                // above sizePx. For a 1000x800 image with sizePx 120: halving from 1 gives 500x400
                // and from 2 gives 250x200, so the sample grows to 4. At 8 the height would be
                // 100, under 120, so decoding stops at 4 and the result is about 250x200.
                while (bounds.outWidth / (sample * 2) >= sizePx && bounds.outHeight / (sample * 2) >= sizePx) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?.asImageBitmap()
            } catch (e: Exception) {
                // Any exception from the request, the URL or the decode ends in the placeholder
                // rather than a crash.
                null
            }
        }
    }
    // Copying the value into a local val lets the null check smart-cast the delegated property.
    val loaded = image
    if (loaded != null) {
        // Crop fills the whole modifier area and trims whichever sides overflow.
        Image(loaded, contentDescription, modifier, contentScale = ContentScale.Crop)
    } else {
        // The placeholder uses the same modifier as the image, so the slot keeps its size when the
        // cover arrives.
        Box(modifier.background(bgCard), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.MusicNote, contentDescription, tint = textSecondary)
        }
    }
}

@Composable
fun QualityBadgeView(song: Song) {
    // isHiRes decides both the label and the colours. A hi-res "flac" song shows "FLAC Hi-Res" in
    // black on green. Any other song shows only the upper-cased format, in grey on a faint white
    // tint.
    val hiRes = song.isHiRes()
    Text(
        if (hiRes) "${song.format.uppercase()} Hi-Res" else song.format.uppercase(),
        color = if (hiRes) Color.Black else textSecondary,
        fontSize = 9.sp,
        fontWeight = FontWeight.Black,
        modifier = Modifier.clip(RoundedCornerShape(4.dp))
            .background(if (hiRes) spotifyGreen else Color.White.copy(alpha = 0.08f))
            .padding(horizontal = 4.dp, vertical = 1.dp)
    )
}

/**
 * One song of a list. onDelete, given only in the offline list, removes the song from it.
 */
@Composable
fun SongRowItem(
    song: Song,
    isCurrent: Boolean,
    isDownloaded: Boolean,
    onClickSong: () -> Unit,
    onClickPlay: () -> Unit,
    onToggleLike: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownload: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // A tap on the row opens the song. The cover box and the icon buttons have their own
    // clickables, so a tap on them runs their callback instead.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bgCard)
            .clickable(onClick = onClickSong).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 46dp cover box is the play target, separate from the row's open action.
        Box(Modifier.size(46.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClickPlay), contentAlignment = Alignment.Center) {
            // 120 pixels is the decode target for this small cover, so the sampling above keeps
            // both sides of the decoded image at or above 120 px.
            OptimizedCoverImage(song.fullCoverUrl, song.title, Modifier.fillMaxSize(), 120)
            Box(Modifier.size(26.dp).clip(CircleShape).background(spotifyGreen), contentAlignment = Alignment.Center) {
                // PlayPauseIcon returns a composable lambda, which is called at once to draw the
                // icon for this song's state.
                PlayPauseIcon(isCurrent)()
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column whatever width the badge and the fixed 32dp buttons
        // leave over. Long titles and artists are then cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(song.title, color = if (isCurrent) spotifyGreen else textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (isDownloaded) Icon(Icons.Default.OfflinePin, "آفلاین", Modifier.size(12.dp), tint = spotifyGreen)
                Text(song.displayArtist, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        QualityBadgeView(song)
        IconButton(onClick = onToggleLike, modifier = Modifier.size(32.dp)) { SongLikeIcon(song) }
        IconButton(onClick = onAddToPlaylist, modifier = Modifier.size(32.dp)) { ComposableSingletonsMainActivity.addToPlaylistIcon() }
        IconButton(onClick = onDownload, modifier = Modifier.size(32.dp)) { ComposableSingletonsMainActivity.downloadGreenIcon() }
        // The delete button appears only when a callback is supplied. Every other row has one
        // fewer button.
        if (onDelete != null) {
            IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) { ComposableSingletonsMainActivity.removeFromOfflinePlayIcon() }
        }
    }
}

/**
 * A cover card of the home grid with the same actions as a song row.
 */
@Composable
fun SpotifySongCard(
    song: Song,
    isCurrentSong: Boolean,
    isOffline: Boolean,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onLike: () -> Unit,
    onDownload: () -> Unit,
) {
    // Like the row, the whole card opens the song, and the play circle and icon buttons take their
    // own taps.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bgCard).clickable(onClick = onOpen).padding(8.dp)) {
        // aspectRatio(1f) keeps the cover square at whatever width the grid cell gives.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp))) {
            // The card asks for 300 pixels because its cover is much larger than the row's.
            OptimizedCoverImage(song.fullCoverUrl, song.title, Modifier.fillMaxSize(), 300)
            // The play circle sits over the cover's bottom-end corner. Its own clickable makes a
            // tap there play the song rather than open the card.
            Box(
                Modifier.align(Alignment.BottomEnd).padding(6.dp).size(32.dp).clip(CircleShape).background(spotifyGreen).clickable(onClick = onPlay),
                contentAlignment = Alignment.Center
            ) { PlayPauseIcon(isCurrentSong)() }
        }
        Text(song.title, color = if (isCurrentSong) spotifyGreen else textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        Text(song.displayArtist, color = textSecondary, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onLike, modifier = Modifier.size(30.dp)) { SongLikeIcon(song) }
            Text("${song.likeCount}", color = textSecondary, fontSize = 10.sp)
            // The weighted spacer pushes the offline pin and the download button to the card's far
            // end.
            Spacer(Modifier.weight(1f))
            if (isOffline) Icon(Icons.Default.OfflinePin, "آفلاین", Modifier.size(14.dp), tint = spotifyGreen)
            IconButton(onClick = onDownload, modifier = Modifier.size(30.dp)) { ComposableSingletonsMainActivity.downloadGreenIcon() }
        }
    }
}
