/*
 * A click action that requires a signed-in user. With no user, it shows a toast and navigates to
 * auth. Otherwise it stores the song in targetSongForModal.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ShowSongModal(
    private val song: Song,
    private val user: MutableState<UserProfile?>,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: MutableState<String>,
    private val navIndex: MutableState<Int>,
    private val targetSongForModal: MutableState<Song?>,
) : () -> Unit {
    override fun invoke() {
        // user is read at click time, so signing in later takes effect without rebuilding this
        // object.
        if (user.value == null) {
            showToast(toastMsg, "ابتدا وارد شوید", true)
            navigateTo(navHistory, currentPage, navIndex, "auth")
            // The early return leaves targetSongForModal unchanged for a signed-out user.
            return
        }
        targetSongForModal.value = song
    }
}
