/*
 * Posts the trimmed inline title to create a playlist; on success it clears the title, reloads
 * playlists and returns to page one, then toasts the server's message or a fallback text.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun createPlaylistAndRefresh(
    apiClient: PrivolinApiClient,
    isActionLoading: MutableState<Boolean>,
    inlineNewPlaylistTitle: MutableState<String>,
    playlists: MutableState<List<PlaylistModel>>,
    playlistsPage: MutableState<Int>,
    toastMsg: MutableState<Pair<String, Boolean>?>
) {
    isActionLoading.value = true
    val result = apiClient.postJson("create_playlist", JSONObject().put("name", inlineNewPlaylistTitle.value.trim()))
    isActionLoading.value = false
    // A missing success field counts as failure, and the typed title is kept.
    if (!result.optBoolean("success")) {
        showToast(toastMsg, result.optString("message", "خطا در ساخت پلی\u200cلیست"), isError = true)
        return
    }
    inlineNewPlaylistTitle.value = ""
    playlists.value = apiClient.fetchPlaylists()
    playlistsPage.value = 1
    showToast(toastMsg, result.optString("message", "پلی\u200cلیست ساخته شد"))
}
