package ir.privolin.app

import kotlin.Pair

import org.json.JSONObject

suspend fun logout(apiClient: PrivolinApiClient, isActionLoading: androidx.compose.runtime.MutableState<Boolean>, user: androidx.compose.runtime.MutableState<UserProfile?>, playlists: androidx.compose.runtime.MutableState<List<PlaylistModel>>, offlineStore: OfflineMetadataStore, isOnline: Boolean, isRefreshingArchive: androidx.compose.runtime.MutableState<Boolean>, likedStore: LikedSongsStore, offlineSongs: androidx.compose.runtime.MutableState<List<Song>>, featuredSongs: androidx.compose.runtime.MutableState<List<Song>>, allArchiveSongs: androidx.compose.runtime.MutableState<List<Song>>, exploreSongs: androidx.compose.runtime.MutableState<List<Song>>, activePlaylistSongs: androidx.compose.runtime.MutableState<List<Song>>, currentPlaylistDetails: androidx.compose.runtime.MutableState<PlaylistModel?>, allStyles: androidx.compose.runtime.MutableState<List<MusicStyle>>, currentPage: androidx.compose.runtime.MutableState<String>, searchKeyword: androidx.compose.runtime.MutableState<String>, selectedStyle: androidx.compose.runtime.MutableState<MusicStyle?>, trackMin: androidx.compose.runtime.MutableState<String>, trackMax: androidx.compose.runtime.MutableState<String>, currentViewSong: androidx.compose.runtime.MutableState<Song?>, currentTrack: androidx.compose.runtime.MutableState<Song?>, toastMsg: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>, navHistory: androidx.compose.runtime.snapshots.SnapshotStateList<String>, navIndex: androidx.compose.runtime.MutableState<Int>) {
    isActionLoading.value = true
    val logoutRes = apiClient.postJson("logout", JSONObject())
    // The token is replaced only when the reply carries a non-empty one; otherwise the current
    // token is kept.
    if (logoutRes.optString("csrf_token").isNotEmpty()) {
        apiClient.csrfToken = logoutRes.optString("csrf_token")
    }
    // The local account state is cleared whatever the logout reply says, since its success flag is
    // never read.
    user.value = null
    playlists.value = emptyList()
    // This runs after clearing, so the sync sees a null user and empty playlists. The loading flag
    // stays on until it returns.
    syncAccountAndArchive(offlineStore, isOnline, apiClient, isRefreshingArchive, likedStore, user, offlineSongs, featuredSongs, allArchiveSongs, exploreSongs, playlists, activePlaylistSongs, currentPlaylistDetails, allStyles, currentPage, searchKeyword, selectedStyle, trackMin, trackMax, currentViewSong, currentTrack)
    isActionLoading.value = false
    showToast(toastMsg, "از حساب خود خارج شدید و آرشیو همگام‌سازی شد")
    // Navigation goes home only after the sync and the toast.
    navigateTo(navHistory, currentPage, navIndex, "home")
}
