/*
 * When invoked, stores its playlist in playlistToDelete; no deletion happens here.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState

class ConfirmDeletePlaylist(
    private val pl: PlaylistModel,
    private val playlistToDelete: MutableState<PlaylistModel?>,
) : () -> Unit {
    override fun invoke() {
        playlistToDelete.value = pl
    }
}
