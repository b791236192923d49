/*
 * Creates an account from the full name, username, email and password held in UI state, then loads
 * that account's data and opens the home page. The order is: raise the loading flag, call
 * checkAuth only when no CSRF token is held, post the fields to the "register" endpoint, and keep
 * any token the reply carries. A rejected reply clears the flag, shows an error toast and returns.
 * Success runs syncAccountAndArchive over all shared state holders before clearing the flag,
 * toasting and navigating.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

suspend fun registerAndSync(
    apiClient: PrivolinApiClient,
    isActionLoading: MutableState<Boolean>,
    fullName: MutableState<String>,
    username: MutableState<String>,
    email: MutableState<String>,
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
    // The three text fields are trimmed before sending, while the password is kept verbatim so
    // whitespace inside or around it is preserved.
    val body = JSONObject()
        .put("full_name", fullName.value.trim())
        .put("username", username.value.trim())
        .put("email", email.value.trim())
        .put("password", password.value)
    val response = apiClient.postJson("register", body)
    // Storing the token before checking success means a rejected registration still leaves the
    // client holding it, so a retry skips checkAuth.
    if (response.optString("csrf_token").isNotEmpty()) {
        apiClient.csrfToken = response.optString("csrf_token")
    }
    // optBoolean with a false default treats a reply that lacks "success" as a rejection.
    if (!response.optBoolean("success", false)) {
        isActionLoading.value = false
        // The trailing true marks this toast as an error; the fallback text is used only when the
        // reply has no "message".
        showToast(toastMsg, response.optString("message", "ثبت\u200cنام ناموفق"), true)
        return
    }
    // The loading flag is still true while this runs, and the home page is opened only after it
    // returns.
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
    showToast(
        toastMsg,
        response.optString("message", "حساب کاربری شما ساخته شد")
    )
    // The "home" route goes through navigateTo with the shared history list and index.
    navigateTo(navHistory, currentPage, navIndex, "home")
}
