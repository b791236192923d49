/*
 * A click action that opens a cloud playlist. When offline it only shows a toast. When online it
 * sets the playlist and page 1 at once, then a coroutine fetches the songs, marks likes and
 * navigates to playlist_detail.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenPlaylistDetail(
    private val isOnline: Boolean,
    private val pl: PlaylistModel,
    private val scope: CoroutineScope,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val currentPlaylistDetails: MutableState<PlaylistModel?>,
    private val playlistDetailPage: MutableState<Int>,
    private val apiClient: PrivolinApiClient,
    private val isActionLoading: MutableState<Boolean>,
    private val likedStore: LikedSongsStore,
    private val user: MutableState<UserProfile?>,
    private val activePlaylistSongs: MutableState<List<Song>>,
    private val navHistory: SnapshotStateList<String>,
    private val currentPage: MutableState<String>,
    private val navIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The check uses the isOnline value captured when this object was built.
        if (!isOnline) {
            showToast(toastMsg, "برای باز کردن پلی‌لیست ابری اتصال اینترنت لازم است", true)
            return
        }
        currentPlaylistDetails.value = pl
        // The page counter restarts at 1 for every playlist opened.
        playlistDetailPage.value = 1
        scope.launch {
            // isActionLoading stays true for the whole fetch and is cleared before navigation.
            isActionLoading.value = true
            val songs = apiClient.fetchPlaylistSongs(pl.id)
            activePlaylistSongs.value = applyLikesToSongs(likedStore, user, songs)
            isActionLoading.value = false
            // Navigation waits for the fetch, so activePlaylistSongs is already filled when the
            // page changes.
            navigateTo(navHistory, currentPage, navIndex, "playlist_detail")
        }
    }
}
