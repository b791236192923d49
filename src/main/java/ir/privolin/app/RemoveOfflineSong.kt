/*
 * When invoked, stores its song in offlineSongToDelete; no removal happens here.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState

class RemoveOfflineSong(
    private val song: Song,
    private val offlineSongToDelete: MutableState<Song?>,
) : () -> Unit {
    override fun invoke() {
        offlineSongToDelete.value = song
    }
}
