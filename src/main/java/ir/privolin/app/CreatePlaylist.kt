/*
 * Creates a playlist from the trimmed typed name, showing the server's error message on failure,
 * or reloading playlists, closing the modal and confirming on success.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun createPlaylist(
    apiClient: PrivolinApiClient,
    newName: MutableState<String>,
    playlists: MutableState<List<PlaylistModel>>,
    showCreatePlaylistModal: MutableState<Boolean>,
    toastMsg: MutableState<Pair<String, Boolean>?>,
) {
    // Blank names are sent unchecked.
    val res = apiClient.postJson("create_playlist", JSONObject().put("name", newName.value.trim()))
    if (!res.optBoolean("success")) {
        showToast(toastMsg, res.optString("message", "خطا در ساخت پلی‌لیست"), true)
    } else {
        playlists.value = apiClient.fetchPlaylists()
        showCreatePlaylistModal.value = false
        showToast(toastMsg, "پلی‌لیست ساخته شد")
    }
}
