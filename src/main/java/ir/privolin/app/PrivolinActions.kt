/*
 * Implements the app's actions as top-level functions that take every state holder they touch as
 * an argument, the way PrivolinAppState calls them. handlePlaySong is the single path into the
 * player: playNextTrack and the pages route through it, so the playing list, history, recently
 * played ids, offline store and server play count are updated together. Network actions launch in
 * the caller's scope, call PrivolinApiClient, write results into MutableState so Compose redraws,
 * and report problems through showToast. Like state is reapplied through LikedSongsStore whenever
 * songs arrive, and a confirmed like is copied into every list that may hold the song.
 */
package ir.privolin.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * isError selects the error colouring in PrivolinNativeApp and defaults to false.
 */
fun showToast(toastMsg: MutableState<Pair<String, Boolean>?>, message: String, isError: Boolean = false) {
    toastMsg.value = message to isError
}

/**
 * Browser-like history: entries after navIndex are dropped, then page is appended and becomes
 * current.
 */
fun navigateTo(navHistory: SnapshotStateList<String>, currentPage: MutableState<String>, navIndex: MutableState<Int>, page: String) {
    // Example: history [home, search, song_detail] with navIndex 1 after one back press.
    // Navigating to playlists removes song_detail, giving [home, search, playlists] with navIndex
    // 2.
    while (navHistory.size > navIndex.value + 1) navHistory.removeAt(navHistory.lastIndex)
    navHistory.add(page)
    navIndex.value = navHistory.lastIndex
    currentPage.value = page
}

/**
 * A signed-out user reaches the store as user id 0.
 */
fun applyLikesToSongs(likedStore: LikedSongsStore, user: MutableState<UserProfile?>, songs: List<Song>): List<Song> =
    likedStore.syncFromServerSongs(user.value?.id ?: 0, songs)

fun applyLikeToSingleSong(likedStore: LikedSongsStore, user: MutableState<UserProfile?>, song: Song): Song =
    likedStore.applyToSong(user.value?.id ?: 0, song)

/**
 * The media id is the song id as text. The custom cache key from
 * PrivolinPlayerManager.cacheKeyForSong lets the player's cache find the stream by that key
 * instead of by its URL.
 */
fun buildMediaItemForSong(song: Song): MediaItem =
    MediaItem.Builder()
        .setUri(song.getFullStreamUrl())
        .setMediaId(song.id.toString())
        .setCustomCacheKey(PrivolinPlayerManager.cacheKeyForSong(song.id))
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(song.title)
                .setArtist(song.displayArtist)
                .setArtworkUri(Uri.parse(song.fullCoverUrl))
                .build()
        )
        .build()

/**
 * The current song toggles play/pause. Another song becomes current with currentOfflineSongs, the
 * list it is played from, as the playing context; it is kept in the offline store, and counted by
 * the server when online.
 */
fun handlePlaySong(
    exoPlayer: ExoPlayer,
    isOnline: Boolean,
    currentTrack: MutableState<Song?>,
    context: Context,
    historyStack: SnapshotStateList<Song>,
    recentPlayedIds: SnapshotStateList<Int>,
    offlineStore: OfflineMetadataStore,
    scope: CoroutineScope,
    playingContextList: MutableState<List<Song>>,
    likedStore: LikedSongsStore,
    user: MutableState<UserProfile?>,
    currentTimeMs: MutableState<Long>,
    durationMs: MutableState<Long>,
    offlineSongs: MutableState<List<Song>>,
    apiClient: PrivolinApiClient,
    song: Song,
    currentOfflineSongs: List<Song>,
) {
    // Same song: only play or pause, leaving history, context and counts untouched.
    if (currentTrack.value?.id == song.id) {
        if (exoPlayer.isPlaying) {
            exoPlayer.pause()
        } else {
            // In STATE_ENDED, play() alone would not restart playback, so the position goes back
            // to 0 first.
            if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0)
            exoPlayer.play()
        }
        return
    }
    // Likes are applied first, so history, currentTrack and the offline store all hold the synced
    // copy.
    val synced = applyLikeToSingleSong(likedStore, user, song)
    historyStack.add(synced)
    currentTrack.value = synced
    playingContextList.value = currentOfflineSongs
    // Moves the id to the end without duplicates: [3, 5, 7] playing 5 gives [3, 7, 5].
    recentPlayedIds.remove(song.id)
    recentPlayedIds.add(song.id)
    currentTimeMs.value = 0L
    // Set from metadata so the full player shows a length before the player reports one; the
    // player listener also receives durationMs.
    durationMs.value = song.durationSeconds * 1000L
    // Replacing the media item drops the previous song, and prepare must come before play for the
    // new item to load.
    exoPlayer.setMediaItem(buildMediaItemForSong(synced))
    exoPlayer.prepare()
    exoPlayer.play()
    // Started on every new song; starting a service that is already running only delivers another
    // start command to it.
    context.startService(Intent(context, PrivolinPlaybackService::class.java))
    // The offline list is reloaded right after marking, so isCached checks and the library show
    // the song at once.
    offlineStore.markSongAsCached(synced)
    offlineSongs.value = offlineStore.getOfflineSongs()
    // Counted on the server in a separate coroutine, and only when online; playback does not wait
    // for it.
    if (isOnline) scope.launch { recordPlay(apiClient, synced) }
}

/**
 * Next song of the playing list (shuffle: one not played recently). At its end: repeat-all wraps,
 * else the related song when online, else the next offline song; with nothing left playback stops.
 * An automatic advance under repeat-one replays the song.
 */
fun playNextTrack(
    exoPlayer: ExoPlayer,
    isOnline: Boolean,
    recentPlayedIds: SnapshotStateList<Int>,
    scope: CoroutineScope,
    currentTrack: MutableState<Song?>,
    repeatMode: MutableState<RepeatModeState>,
    offlineSongs: MutableState<List<Song>>,
    isShuffleOn: MutableState<Boolean>,
    context: Context,
    historyStack: SnapshotStateList<Song>,
    offlineStore: OfflineMetadataStore,
    playingContextList: MutableState<List<Song>>,
    likedStore: LikedSongsStore,
    user: MutableState<UserProfile?>,
    currentTimeMs: MutableState<Long>,
    durationMs: MutableState<Long>,
    apiClient: PrivolinApiClient,
    autoRelated: MutableState<Boolean>,
    isAudioLoading: MutableState<Boolean>,
    allArchiveSongs: MutableState<List<Song>>,
    featuredSongs: MutableState<List<Song>>,
    exploreSongs: MutableState<List<Song>>,
    toastMsg: MutableState<Pair<String, Boolean>?>,
    isAuto: Boolean,
) {
    // Nothing is playing, so there is nothing to advance from.
    val current = currentTrack.value ?: return
    // Every advance goes through handlePlaySong with the chosen list, which becomes the new
    // playing context.
    fun play(next: Song, list: List<Song>) = handlePlaySong(
        exoPlayer, isOnline, currentTrack, context, historyStack, recentPlayedIds, offlineStore, scope,
        playingContextList, likedStore, user, currentTimeMs, durationMs, offlineSongs, apiClient, next, list
    )
    // Only an automatic advance repeats the song; the next button (isAuto false) still moves on
    // under repeat-one.
    if (isAuto && repeatMode.value == RepeatModeState.REPEAT_ONE) {
        exoPlayer.seekTo(0)
        exoPlayer.play()
        return
    }
    // A song played from no list continues in the list that holds it.
    val list = playingContextList.value.ifEmpty {
        // The first of featured, explore and archive that holds the current id wins; if none does,
        // the list is empty.
        listOf(featuredSongs.value, exploreSongs.value, allArchiveSongs.value)
            .firstOrNull { songs -> songs.any { it.id == current.id } }.orEmpty()
    }
    val others = list.filter { it.id != current.id }
    val next = if (isShuffleOn.value) {
        // Prefers songs not played recently, and falls back to any other song once all have been
        // played. A list holding only the current song gives null.
        others.filter { it.id !in recentPlayedIds }.ifEmpty { others }.randomOrNull()
    } else {
        // If the current id is not in the list, indexOfFirst gives -1, so the first song plays.
        // Example: list [A, B, C] at C gives index 3 and null, which becomes A only under
        // REPEAT_ALL.
        list.getOrNull(list.indexOfFirst { it.id == current.id } + 1)
            ?: list.firstOrNull().takeIf { repeatMode.value == RepeatModeState.REPEAT_ALL }
    }
    when {
        next != null -> play(next, list)
        // At the end of the list, with auto-related on and the device online, the server is asked
        // for a related song.
        autoRelated.value && isOnline -> {
            isAudioLoading.value = true
            scope.launch {
                val related = apiClient.fetchNextRelated(current)
                isAudioLoading.value = false
                if (related != null) {
                    // The related song is appended to the list so it belongs to the new playing
                    // context.
                    play(related, list + related)
                } else {
                    exoPlayer.pause()
                    showToast(toastMsg, "آهنگ مرتبطی برای پخش پیدا نشد", true)
                }
            }
        }
        else -> {
            val offline = offlineSongs.value
            // This fallback applies only when offline. It plays the offline song after the current
            // one; if the current song is not in the offline list, index 0 plays the first offline
            // song.
            val nextOffline = if (isOnline) null else offline.getOrNull(offline.indexOfFirst { it.id == current.id } + 1)
            if (nextOffline != null) {
                play(nextOffline, offline)
            } else {
                // Nothing is left to play, so playback pauses and a non-error toast is shown.
                exoPlayer.pause()
                showToast(toastMsg, "به پایان لیست پخش رسیدید")
            }
        }
    }
}

/**
 * Asks the server to flip the like on song. On success, it copies the returned state into the
 * liked store, the offline store, and every list and slot that can hold the song. Signed-out users
 * get an error toast and are sent to the auth page; offline users only get the toast.
 */
fun handleToggleLike(
    isOnline: Boolean,
    scope: CoroutineScope,
    toastMsg: MutableState<Pair<String, Boolean>?>,
    user: MutableState<UserProfile?>,
    navHistory: SnapshotStateList<String>,
    currentPage: MutableState<String>,
    navIndex: MutableState<Int>,
    likedStore: LikedSongsStore,
    historyStack: SnapshotStateList<Song>,
    offlineStore: OfflineMetadataStore,
    allArchiveSongs: MutableState<List<Song>>,
    featuredSongs: MutableState<List<Song>>,
    exploreSongs: MutableState<List<Song>>,
    offlineSongs: MutableState<List<Song>>,
    activePlaylistSongs: MutableState<List<Song>>,
    playingContextList: MutableState<List<Song>>,
    currentViewSong: MutableState<Song?>,
    currentTrack: MutableState<Song?>,
    apiClient: PrivolinApiClient,
    song: Song,
) {
    // The signed-in user is captured before launching, so the like is stored under this user's id
    // even if user changes while the request runs.
    val signedIn = user.value
    if (signedIn == null) {
        showToast(toastMsg, "برای لایک کردن ابتدا وارد حساب خود شوید", true)
        navigateTo(navHistory, currentPage, navIndex, "auth")
        return
    }
    if (!isOnline) {
        showToast(toastMsg, "لایک کردن به اتصال اینترنت نیاز دارد", true)
        return
    }
    scope.launch {
        val res = apiClient.postJson("toggle_like", JSONObject().put("song_id", song.id))
        if (!res.optBoolean("success", false)) {
            showToast(toastMsg, res.optString("message", "خطا در ثبت لایک"), true)
            return@launch
        }
        // Missing fields fall back to a local guess: liked becomes the opposite of song.isLiked,
        // and the count moves by one but never below 0. For example, likeCount 0 with an unlike
        // and no like_count gives -1, clamped to 0.
        val liked = res.optBoolean("liked", !song.isLiked)
        val count = res.optInt("like_count", song.likeCount + if (liked) 1 else -1).coerceAtLeast(0)
        likedStore.setSongLiked(signedIn.id, song.id, liked, count)
        offlineStore.updateOfflineSongIfPresent(song.copy(isLiked = liked, likeCount = count))
        // Replaces only the entry with this song's id; every other song keeps its instance.
        fun Song.updated() = if (id == song.id) copy(isLiked = liked, likeCount = count) else this
        for (list in listOf(allArchiveSongs, featuredSongs, exploreSongs, offlineSongs, activePlaylistSongs, playingContextList)) {
            list.value = list.value.map { it.updated() }
        }
        // historyStack is a SnapshotStateList rather than a state holding a list, so it is updated
        // in place entry by entry.
        historyStack.indices.forEach { historyStack[it] = historyStack[it].updated() }
        currentViewSong.value = currentViewSong.value?.updated()
        currentTrack.value = currentTrack.value?.updated()
        // The server's message wins; the default message depends on the new like state.
        showToast(toastMsg, res.optString("message", if (liked) "به آهنگ‌های محبوب اضافه شد" else "از آهنگ‌های محبوب حذف شد"))
    }
}

/**
 * Removes songId from playlistId on the server, drops it from the open playlist's songs, and
 * refetches the playlist list for fresh counts. It needs a connection; on failure it only shows
 * the server's message or a default error.
 */
fun handleRemoveFromPlaylist(
    isOnline: Boolean,
    scope: CoroutineScope,
    toastMsg: MutableState<Pair<String, Boolean>?>,
    apiClient: PrivolinApiClient,
    isActionLoading: MutableState<Boolean>,
    activePlaylistSongs: MutableState<List<Song>>,
    playlists: MutableState<List<PlaylistModel>>,
    songId: Int,
    playlistId: Int,
) {
    if (!isOnline) {
        showToast(toastMsg, "برای ویرایش پلی‌لیست اتصال اینترنت لازم است", true)
        return
    }
    scope.launch {
        // The loading flag covers only the remove request. It is cleared before the success check,
        // so a failure clears it too, and the later fetchPlaylists runs without it.
        isActionLoading.value = true
        val res = apiClient.postJson("remove_from_playlist", JSONObject().put("playlist_id", playlistId).put("song_id", songId))
        isActionLoading.value = false
        if (!res.optBoolean("success", false)) {
            showToast(toastMsg, res.optString("message", "خطا در حذف از پلی‌لیست"), true)
            return@launch
        }
        activePlaylistSongs.value = activePlaylistSongs.value.filter { it.id != songId }
        playlists.value = apiClient.fetchPlaylists()
        showToast(toastMsg, res.optString("message", "آهنگ از پلی‌لیست حذف شد"))
    }
}

/**
 * The click side of an official download: the ad gate first, then the ticket and DownloadManager.
 */
fun handleOfficialDownload(
    isOnline: Boolean,
    toastMsg: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope,
    apiClient: PrivolinApiClient,
    context: Context,
    song: Song,
) {
    // runForOfficialDownload gets the online flag and a bridge from its messages to the toast. The
    // four-argument download overload is launched only when it runs the final block.
    PrivolinAdManager.runForOfficialDownload(isOnline, { message, isError -> showToast(toastMsg, message, isError) }) {
        scope.launch { handleOfficialDownload(song, apiClient, context, toastMsg) }
    }
}

/**
 * Cancels the running search, waits debounceMs, then fills exploreSongs from page 1: online from
 * the server (the whole archive already held when no filter is set), offline from the offline songs.
 */
fun executeOptimizedSearch(
    scope: CoroutineScope,
    searchKeyword: MutableState<String>,
    selectedStyle: MutableState<MusicStyle?>,
    trackMin: MutableState<String>,
    trackMax: MutableState<String>,
    searchJob: MutableState<Job?>,
    isOnline: Boolean,
    apiClient: PrivolinApiClient,
    explorePage: MutableState<Int>,
    allArchiveSongs: MutableState<List<Song>>,
    offlineSongs: MutableState<List<Song>>,
    exploreSongs: MutableState<List<Song>>,
    isSearchLoading: MutableState<Boolean>,
    likedStore: LikedSongsStore,
    user: MutableState<UserProfile?>,
    keyword: String,
    style: MusicStyle?,
    minTrack: String,
    maxTrack: String,
    debounceMs: Long,
) {
    // Each call cancels the previous job, and the delay sits inside the new job, so typing
    // restarts the wait. At 600 ms with a key every 200 ms, only the search for the last keystroke
    // runs, 600 ms after it.
    searchJob.value?.cancel()
    searchJob.value = scope.launch {
        delay(debounceMs)
        // New results always start on page 1.
        explorePage.value = 1
        isSearchLoading.value = true
        val noFilter = keyword.isBlank() && style == null && minTrack.isBlank() && maxTrack.isBlank()
        exploreSongs.value = when {
            !isOnline -> {
                // A blank or unparsable bound means no bound: min "3" and max "x" keep tracks
                // numbered 3 and up.
                val minT = minTrack.trim().toIntOrNull()
                val maxT = maxTrack.trim().toIntOrNull()
                offlineSongs.value.filter { song ->
                    song.matchesStyle(style) && song.matchesSearchQuery(keyword) &&
                        (minT == null || song.trackNumberInt >= minT) && (maxT == null || song.trackNumberInt <= maxT)
                }
            }
            // Online with every filter empty, the archive already loaded is reused without a
            // request; an empty archive falls through to a fetch.
            noFilter && allArchiveSongs.value.isNotEmpty() -> allArchiveSongs.value
            else -> applyLikesToSongs(
                likedStore, user,
                apiClient.fetchSongs(keyword, style?.name.orEmpty(), style?.id ?: 0, "all", minTrack, maxTrack)
            )
        }
        // A cancelled job never reaches this line; the job that replaced it sets and clears the
        // flag itself.
        isSearchLoading.value = false
    }
}

/**
 * Refreshes the account and every list: the offline list from its store; online the user, styles,
 * featured songs, archive, explore results for the current filters, the user's playlists and the
 * open playlist; offline the lists show the offline songs.
 */
suspend fun syncAccountAndArchive(
    offlineStore: OfflineMetadataStore,
    isOnline: Boolean,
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
) {
    // Set for the whole refresh; TopBar shows a spinner in place of its refresh button meanwhile.
    isRefreshingArchive.value = true
    // Loaded first and in both branches, since offline the other lists become copies of it.
    offlineSongs.value = offlineStore.getOfflineSongs()
    if (isOnline) {
        // The user is fetched first because applyLikesToSongs reads its id and the playlists
        // depend on being signed in.
        user.value = apiClient.checkAuth()
        allStyles.value = apiClient.fetchStyles()
        featuredSongs.value = applyLikesToSongs(likedStore, user, apiClient.fetchSongs(mode = "featured"))
        allArchiveSongs.value = applyLikesToSongs(likedStore, user, apiClient.fetchSongs(mode = "all"))
        val style = selectedStyle.value
        // Explore results follow the current search filters and always come from the server here,
        // with no archive shortcut.
        exploreSongs.value = applyLikesToSongs(
            likedStore, user,
            apiClient.fetchSongs(searchKeyword.value, style?.name.orEmpty(), style?.id ?: 0, "all", trackMin.value, trackMax.value)
        )
        playlists.value = if (user.value != null) apiClient.fetchPlaylists() else emptyList()
        val openPlaylist = currentPlaylistDetails.value
        // Playlist songs are refetched only while their detail page is shown.
        if (openPlaylist != null && currentPage.value == "playlist_detail") {
            activePlaylistSongs.value = applyLikesToSongs(likedStore, user, apiClient.fetchPlaylistSongs(openPlaylist.id))
        }
        // Offline songs get their likes again now that the user is known.
        offlineSongs.value = applyLikesToSongs(likedStore, user, offlineSongs.value)
    } else {
        featuredSongs.value = offlineSongs.value
        allArchiveSongs.value = offlineSongs.value
        exploreSongs.value = offlineSongs.value
    }
    // find returns the first match, so an archive copy is preferred over the offline copy of the
    // same song.
    val known = allArchiveSongs.value + offlineSongs.value
    // The viewed and playing songs are swapped for their fresh copies when found, otherwise kept
    // as they are, and likes are reapplied either way.
    currentViewSong.value = currentViewSong.value?.let { viewed -> applyLikeToSingleSong(likedStore, user, known.find { it.id == viewed.id } ?: viewed) }
    currentTrack.value = currentTrack.value?.let { playing -> applyLikeToSingleSong(likedStore, user, known.find { it.id == playing.id } ?: playing) }
    isRefreshingArchive.value = false
}
