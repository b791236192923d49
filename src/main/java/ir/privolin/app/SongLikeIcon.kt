/*
 * Draws a 16 dp heart icon that reflects whether a song is liked: filled and tinted spotifyGreen
 * when liked, outlined and tinted textSecondary otherwise, with a fixed content description.
 */
package ir.privolin.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SongLikeIcon(song: Song) {
    val icon = if (song.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder
    val tint = if (song.isLiked) spotifyGreen else textSecondary
    Icon(
        icon,
        "لایک",
        modifier = Modifier.size(16.dp),
        tint = tint
    )
}
