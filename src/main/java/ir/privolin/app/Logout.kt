/*
 * Signs the user out and resets the app for a signed-out session. It first sends the logout
 * request and adopts any CSRF token it returns for later calls. It then clears the user and
 * playlists locally and resynchronises the archive. Finally it shows a toast and navigates home.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

suspend fun logout(apiClient: PrivolinApiClient, isActionLoading: MutableState<Boolean>, user: MutableState<UserProfile?>, playlists: MutableState<List<PlaylistModel>>, offlineStore: OfflineMetadataStore, isOnline: Boolean, isRefreshingArchive: MutableState<Boolean>, likedStore: LikedSongsStore, offlineSongs: MutableState<List<Song>>, featuredSongs: MutableState<List<Song>>, allArchiveSongs: MutableState<List<Song>>, exploreSongs: MutableState<List<Song>>, activePlaylistSongs: MutableState<List<Song>>, currentPlaylistDetails: MutableState<PlaylistModel?>, allStyles: MutableState<List<MusicStyle>>, currentPage: MutableState<String>, searchKeyword: MutableState<String>, selectedStyle: MutableState<MusicStyle?>, trackMin: MutableState<String>, trackMax: MutableState<String>, currentViewSong: MutableState<Song?>, currentTrack: MutableState<Song?>, toastMsg: MutableState<Pair<String, Boolean>?>, navHistory: SnapshotStateList<String>, navIndex: MutableState<Int>) {
    isActionLoading.value = true
    val logoutRes = apiClient.postJson("logout", JSONObject())
    // Only a non-empty token replaces the stored one, so a response without a token keeps the
    // previous value.
    if (logoutRes.optString("csrf_token").isNotEmpty()) {
        apiClient.csrfToken = logoutRes.optString("csrf_token")
    }
    // Local state is cleared whether or not the logout request succeeded, so the sync below runs
    // with a null user and an empty playlist list.
    user.value = null
    playlists.value = emptyList()
    syncAccountAndArchive(offlineStore, isOnline, apiClient, isRefreshingArchive, likedStore, user, offlineSongs, featuredSongs, allArchiveSongs, exploreSongs, playlists, activePlaylistSongs, currentPlaylistDetails, allStyles, currentPage, searchKeyword, selectedStyle, trackMin, trackMax, currentViewSong, currentTrack)
    // The loading flag stays set through the whole archive sync, not just the logout request.
    isActionLoading.value = false
    showToast(toastMsg, "از حساب خود خارج شدید و آرشیو همگام‌سازی شد")
    navigateTo(navHistory, currentPage, navIndex, "home")
}
