/*
 * Posts one song-to-playlist request, shows the server's message as a toast, and on success
 * reloads playlists and clears the modal target.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun addSongToPlaylist(
    apiClient: PrivolinApiClient,
    pl: PlaylistModel,
    song: Song,
    toastMsg: MutableState<Pair<String, Boolean>?>,
    playlists: MutableState<List<PlaylistModel>>,
    targetSongForModal: MutableState<Song?>,
) {
    val res = apiClient.postJson("add_to_playlist", JSONObject().put("playlist_id", pl.id).put("song_id", song.id))
    // The error flag is set whenever success is false or absent.
    showToast(toastMsg, res.optString("message", "انجام شد"), !res.optBoolean("success"))
    if (res.optBoolean("success")) {
        playlists.value = apiClient.fetchPlaylists()
        targetSongForModal.value = null
    }
}
