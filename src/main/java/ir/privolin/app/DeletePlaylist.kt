/*
 * Deletes a playlist on the server under a loading flag; failure shows the server's error, and
 * success reloads playlists, clears the pending deletion, leaves its detail page and confirms.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

suspend fun deletePlaylist(
    apiClient: PrivolinApiClient,
    pl: PlaylistModel,
    isActionLoading: MutableState<Boolean>,
    playlists: MutableState<List<PlaylistModel>>,
    playlistToDelete: MutableState<PlaylistModel?>,
    currentPage: MutableState<String>,
    navHistory: SnapshotStateList<String>,
    navIndex: MutableState<Int>,
    toastMsg: MutableState<Pair<String, Boolean>?>,
) {
    isActionLoading.value = true
    val res = apiClient.postJson("delete_playlist", JSONObject().put("playlist_id", pl.id))
    // The flag is cleared before the result is checked, so it drops on both outcomes.
    isActionLoading.value = false
    if (!res.optBoolean("success")) {
        showToast(toastMsg, res.optString("message", "خطا در حذف پلی‌لیست"), true)
        return
    }
    playlists.value = apiClient.fetchPlaylists()
    playlistToDelete.value = null
    // Leave the detail page of the playlist that no longer exists
    if (currentPage.value == "playlist_detail") navigateTo(navHistory, currentPage, navIndex, "playlists")
    // The server's message wins; the fixed text is only a fallback.
    showToast(toastMsg, res.optString("message", "پلی‌لیست حذف شد"))
}
