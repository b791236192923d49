/*
 * Signs a user in with the identifier and password held in UI state, then reloads account and
 * archive data and opens the home page. A loading flag is raised first, a CSRF token is fetched
 * through checkAuth only when the client holds none, and the credentials are posted to the "login"
 * endpoint. A rejected reply clears the flag, shows an error toast and stops; success runs
 * syncAccountAndArchive over the shared state holders, then clears the flag, toasts and navigates.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

suspend fun loginAndSync(
    apiClient: PrivolinApiClient,
    isActionLoading: MutableState<Boolean>,
    identifier: MutableState<String>,
    password: MutableState<String>,
    offlineStore: OfflineMetadataStore,
    isOnline: Boolean,
    isRefreshingArchive: MutableState<Boolean>,
    likedStore: LikedSongsStore,
    user: MutableState<UserProfile?>,
    offlineSongs: MutableState<List<Song>>,
    featuredSongs: MutableState<List<Song>>,
    allArchiveSongs: MutableState<List<Song>>,
    exploreSongs: MutableState<List<Song>>,
    playlists: MutableState<List<PlaylistModel>>,
    activePlaylistSongs: MutableState<List<Song>>,
    currentPlaylistDetails: MutableState<PlaylistModel?>,
    allStyles: MutableState<List<MusicStyle>>,
    currentPage: MutableState<String>,
    searchKeyword: MutableState<String>,
    selectedStyle: MutableState<MusicStyle?>,
    trackMin: MutableState<String>,
    trackMax: MutableState<String>,
    currentViewSong: MutableState<Song?>,
    currentTrack: MutableState<Song?>,
    toastMsg: MutableState<Pair<String, Boolean>?>,
    navHistory: SnapshotStateList<String>,
    navIndex: MutableState<Int>
) {
    isActionLoading.value = true
    // Obtain a CSRF token first when none is held yet
    if (apiClient.csrfToken.isEmpty()) apiClient.checkAuth()
    // Only the identifier is trimmed; the password is sent exactly as typed, so leading or
    // trailing spaces stay part of it.
    val body = JSONObject()
        .put("identifier", identifier.value.trim())
        .put("password", password.value)
    val response = apiClient.postJson("login", body)
    // The token is kept even when login fails, so a retry finds csrfToken non-empty and skips
    // checkAuth.
    if (response.optString("csrf_token").isNotEmpty()) {
        apiClient.csrfToken = response.optString("csrf_token")
    }
    // A missing "success" key counts as failure because the default is false.
    if (!response.optBoolean("success", false)) {
        isActionLoading.value = false
        showToast(toastMsg, response.optString("message", "ورود ناموفق"), true)
        return
    }
    // The loading flag stays true until this sync returns.
    syncAccountAndArchive(
        offlineStore,
        isOnline,
        apiClient,
        isRefreshingArchive,
        likedStore,
        user,
        offlineSongs,
        featuredSongs,
        allArchiveSongs,
        exploreSongs,
        playlists,
        activePlaylistSongs,
        currentPlaylistDetails,
        allStyles,
        currentPage,
        searchKeyword,
        selectedStyle,
        trackMin,
        trackMax,
        currentViewSong,
        currentTrack
    )
    isActionLoading.value = false
    // The server's message wins over the built-in welcome text, and no error flag is passed,
    // unlike the failure toast.
    showToast(toastMsg, response.optString("message", "به ملووین خوش آمدید"))
    // Navigation happens only after the sync has finished.
    navigateTo(navHistory, currentPage, navIndex, "home")
}
