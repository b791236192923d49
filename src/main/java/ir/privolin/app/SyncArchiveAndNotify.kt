/*
 * Runs a full account and archive sync, then reports the outcome with a toast. Every state holder
 * except toastMsg goes straight to syncAccountAndArchive, so this function adds only the
 * notification step.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState

suspend fun syncArchiveAndNotify(
    isOnline: Boolean,
    offlineStore: OfflineMetadataStore,
    apiClient: PrivolinApiClient,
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
    toastMsg: MutableState<Pair<String, Boolean>?>
) {
    // This call is suspended until it finishes, so the toast below is shown only after the sync
    // returns and reads offlineSongs as it stands then.
    syncAccountAndArchive(
        offlineStore, isOnline, apiClient, isRefreshingArchive, likedStore, user, offlineSongs,
        featuredSongs, allArchiveSongs, exploreSongs, playlists, activePlaylistSongs,
        currentPlaylistDetails, allStyles, currentPage,
        searchKeyword, selectedStyle, trackMin, trackMax, currentViewSong, currentTrack
    )
    // The message is chosen by isOnline alone; the offline text includes the current size of
    // offlineSongs, so a list of 12 songs shows 12.
    showToast(toastMsg, if (isOnline) "آرشیو ملووین با موفقیت همگام\u200cسازی شد" else "فهرست آفلاین بروزرسانی شد (${offlineSongs.value.size} قطعه)")
}
