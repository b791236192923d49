/*
 * Opens the song modal for signed-in users by setting targetSongForModal. Without a user, it shows
 * a toast and navigates to the auth page instead.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ShowSongModalAction(
    private val song: Song,
    private val user: MutableState<UserProfile?>,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: MutableState<String>,
    private val navIndex: MutableState<Int>,
    private val targetSongForModal: MutableState<Song?>
) : () -> Unit {
    override fun invoke() {
        // A null user counts as not signed in, and in that branch the modal target is left
        // untouched.
        if (user.value == null) {
            showToast(toastMsg, "ابتدا وارد حساب خود شوید", true)
            navigateTo(navHistory, currentPage, navIndex, "auth")
        } else {
            targetSongForModal.value = song
        }
    }
}
