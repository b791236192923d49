/*
 * Draws every page and overlay of the app straight from PrivolinAppState: the home grid, search
 * with filters, song detail, library, playlist detail, auth and profile forms, the mini and full
 * players, and the modal sheets. Each page reads state values while composing, so any action that
 * writes the state redraws it. Clicks go to PrivolinAppState's wrappers, to top-level action
 * functions launched in s.scope, or to per-item content and action objects built from the state
 * during composition. Lists are paged on the device: List.page clamps the page state and slices
 * the list, and PagingRow moves the page by one. Plays and playlist opens mostly pass through
 * PrivolinAdManager.runWithSmartInterstitial first.
 */
package ir.privolin.app

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Items per page on the search page, the library's playlists and a playlist's songs; page() uses
 * each size both to slice and to count pages.
 */
private const val EXPLORE_PAGE_SIZE = 10
private const val PLAYLISTS_PAGE_SIZE = 5
private const val PLAYLIST_DETAIL_PAGE_SIZE = 10

/**
 * Counts pages by ceiling division with a minimum of 1, clamps the page state into 1..pageCount
 * and writes it back, then slices. Example: 23 songs at size 10 give 3 pages; a stored page 5
 * becomes 3, and the slice skips 20 and takes the last 3. An empty list gives one empty page.
 */
private fun <T> List<T>.page(page: MutableState<Int>, size: Int): Pair<List<T>, Int> {
    val pageCount = maxOf(1, (this.size + size - 1) / size)
    page.value = page.value.coerceIn(1, pageCount)
    return drop((page.value - 1) * size).take(size) to pageCount
}

@Composable
private fun PagingRow(page: MutableState<Int>, pageCount: Int, previous: @Composable RowScope.() -> Unit, next: @Composable RowScope.() -> Unit) {
    // A single page needs no controls.
    if (pageCount <= 1) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The buttons are disabled at the ends, so the page stays within 1..pageCount.
        OutlinedButton(onClick = { page.value -= 1 }, enabled = page.value > 1, content = previous)
        Text("صفحه ${page.value} از $pageCount", color = textSecondary, fontSize = 11.sp)
        OutlinedButton(onClick = { page.value += 1 }, enabled = page.value < pageCount, content = next)
    }
}

@Composable
private fun Title(text: String, modifier: Modifier = Modifier) =
    Text(text, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black, modifier = modifier)

/**
 * By default, typing only updates the state; a page passes onChange to react to input, as the
 * search field does. password masks the text and asks for a password keyboard.
 */
@Composable
private fun Field(state: MutableState<String>, label: String, password: Boolean = false, onChange: (String) -> Unit = { state.value = it }) =
    OutlinedTextField(
        value = state.value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth()
    )

/**
 * Shares the title, artist and stream URL as plain text through the system chooser.
 */
private fun shareSong(context: Context, song: Song) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "${song.title} - ${song.displayArtist}\n${song.getFullStreamUrl()}")
    context.startActivity(Intent.createChooser(send, "اشتراک‌گذاری"))
}

@Composable
fun HomePage(s: PrivolinAppState) {
    val online = s.isOnline.value
    val featured = s.featuredSongs.value
    val homeStyle = s.homeSelectedStyle.value
    // Home cards are the archive filtered by the home style chip, independent of the search
    // filters.
    val displayedHomeSongs = s.allArchiveSongs.value.filter { it.matchesStyle(homeStyle) }
    // A set of cached song ids, so the cards can check membership cheaply.
    val offlineIds = s.offlineSongs.value.map { it.id }.toSet()
    // Content objects are rebuilt on each composition from the current values, then invoked once
    // per grid index in the items blocks below.
    val featuredContent = PrivolinNativeAppGridItemContent(
        featured, s.currentTrack, s.isPlaying, s.currentViewSong, s.navHistory, s.currentPage, s.navIndex, s.exoPlayer,
        s.context, s.likedStore, s.offlineStore, online, s.scope, s.apiClient, s.featuredSongs, s.historyStack,
        s.recentPlayedIds, s.playingContextList, s.user, s.currentTimeMs, s.durationMs, s.offlineSongs
    )
    // Receives displayedHomeSongs twice, as the items and as a second list argument, together with
    // the cached ids and the shared state.
    val cardContent = PrivolinGridItemContent(
        displayedHomeSongs, offlineIds, s.exoPlayer, s.context, s.likedStore, s.offlineStore, online, s.scope, s.apiClient,
        displayedHomeSongs, s.currentTrack, s.isPlaying, s.currentViewSong, s.navHistory, s.currentPage, s.navIndex,
        s.historyStack, s.recentPlayedIds, s.playingContextList, s.user, s.currentTimeMs, s.durationMs, s.offlineSongs,
        s.toastMsg, s.allArchiveSongs, s.featuredSongs, s.exploreSongs, s.activePlaylistSongs
    )
    // Only styles with at least one song get a chip.
    val chipStyles = s.allStyles.value.filter { it.musicCount > 0 }
    // Two columns: headers and the footer span the whole line through maxLineSpan, and each song
    // takes one cell.
    LazyVerticalGrid(
        GridCells.Fixed(2),
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Title("منتخب ملووین", Modifier.weight(1f))
                // Plays the first featured song through the interstitial gate; the trailing call
                // invokes the built PlayFeaturedSongAction at once. An empty featured list does
                // nothing.
                Button(
                    onClick = {
                        val first = featured.firstOrNull()
                        if (first != null) PrivolinAdManager.runWithSmartInterstitial(online) {
                            PlayFeaturedSongAction(
                                first, s.featuredSongs, s.exoPlayer, online, s.currentTrack, s.context, s.historyStack,
                                s.recentPlayedIds, s.offlineStore, s.scope, s.playingContextList, s.likedStore, s.user,
                                s.currentTimeMs, s.durationMs, s.offlineSongs, s.apiClient
                            )()
                        }
                    },
                    content = ComposableSingletonsMainActivity.playTopLabel
                )
            }
        }
        // Featured songs are keyed by id and given one cell each through the helper objects.
        items(
            featured.size,
            PrivolinNativeAppGridItemKey({ it.id }, featured),
            PrivolinNativeAppGridItemSpan({ _, _ -> GridItemSpan(1) }, featured)
        ) { featuredContent(this, it) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Title(homeStyle?.name ?: "همه سبک‌ها", Modifier.weight(1f))
                    // Opens the style sheet aimed at the home chip rather than at the search
                    // filter.
                    TextButton(
                        onClick = {
                            s.styleModalTarget.value = "home"
                            s.showStyleSelectorModal.value = true
                        },
                        content = ComposableSingletonsMainActivity.showAllGenresLabel
                    )
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the selected chip clears the home style; tapping any other chip
                    // selects it.
                    items(chipStyles, key = { it.id }) { style ->
                        FilterChip(
                            selected = homeStyle?.id == style.id,
                            onClick = { s.homeSelectedStyle.value = if (homeStyle?.id == style.id) null else style },
                            label = { Text(style.name) }
                        )
                    }
                }
            }
        }
        // Keys must be unique across the whole grid, and a song can appear in both sections, so
        // archive cards use "card_" plus the id.
        items(
            displayedHomeSongs.size,
            PrivolinItemsIndexedKey({ _, song -> "card_${(song as Song).id}" }, displayedHomeSongs),
            ItemSpanLambda({ _, _ -> GridItemSpan(1) }, displayedHomeSongs),
            PrivolinItemsIndexedContentType(displayedHomeSongs)
        ) { cardContent(this, it) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            // Clears every filter and searches at once before showing the search page, so the page
            // opens on the full result set.
            OutlinedButton(
                onClick = {
                    s.clearFiltersAndSearch()
                    s.navigate("search")
                },
                content = ComposableSingletonsMainActivity.viewAllArchiveLabel
            )
        }
    }
}

@Composable
fun SearchPage(s: PrivolinAppState) {
    val online = s.isOnline.value
    // Sorted by style number, then track number, then id, so paging stays stable across
    // recompositions.
    val sortedExploreSongs = s.exploreSongs.value.sortedWith(compareBy({ it.styleNum }, { it.trackNumberInt }, { it.id }))
    // The page state is clamped here, so shrinking results never leave the user on an empty page
    // past the end.
    val (pageSongs, pageCount) = sortedExploreSongs.page(s.explorePage, EXPLORE_PAGE_SIZE)
    val offlineIds = s.offlineSongs.value.map { it.id }.toSet()
    val content = SongListItemContent(
        pageSongs, offlineIds, s.exoPlayer, s.context, s.likedStore, s.offlineStore, online, s.scope, s.apiClient,
        sortedExploreSongs, s.currentTrack, s.isPlaying, s.currentViewSong, s.navHistory, s.currentPage, s.navIndex,
        s.historyStack, s.recentPlayedIds, s.playingContextList, s.user, s.currentTimeMs, s.durationMs, s.offlineSongs,
        s.toastMsg, s.allArchiveSongs, s.featuredSongs, s.exploreSongs, s.activePlaylistSongs, s.targetSongForModal
    )
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Title(if (online) "جستجو در آرشیو" else "جستجو در آهنگ‌های آفلاین")
                // Every keystroke stores the text and schedules a search 600 ms later, cancelling
                // the one still pending.
                Field(s.searchKeyword, "نام آهنگ، خواننده یا آلبوم") {
                    s.searchKeyword.value = it
                    s.search(600)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Opens the style sheet aimed at the search filter; the chosen style's name
                    // shows on this button.
                    OutlinedButton(onClick = {
                        s.styleModalTarget.value = "search"
                        s.showStyleSelectorModal.value = true
                    }) { Text(s.selectedStyle.value?.name ?: "همه سبک‌ها", fontSize = 11.sp) }
                    // The track bounds only store their text on change; they take effect with the
                    // apply button or with the next keyword search.
                    Box(Modifier.weight(1f)) { Field(s.trackMin, "از قطعه") }
                    Box(Modifier.weight(1f)) { Field(s.trackMax, "تا قطعه") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Applies the current filters with no debounce.
                    Button(onClick = { s.search(0) }, content = ComposableSingletonsMainActivity.applyFilterLabel)
                    IconButton(onClick = s::clearFiltersAndSearch, content = ComposableSingletonsMainActivity.clearFiltersIcon)
                    if (s.isSearchLoading.value) CircularProgressIndicator(Modifier.size(22.dp), color = spotifyGreen)
                    Spacer(Modifier.weight(1f))
                    // Counts all results, not only this page.
                    Text("${sortedExploreSongs.size} آهنگ", color = textSecondary, fontSize = 11.sp)
                }
            }
        }
        // Only the current page's songs become rows.
        items(pageSongs.size, SongItemKey({ it.id }, pageSongs), SongItemContentType({ "song_row" }, pageSongs)) { content(this, it) }
        item { PagingRow(s.explorePage, pageCount, ComposableSingletonsMainActivity.previousPageButton, ComposableSingletonsMainActivity.nextPageButton) }
        // The no-results message waits until the search has finished, so it does not show while
        // results are still loading.
        if (sortedExploreSongs.isEmpty() && !s.isSearchLoading.value) {
            item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("آهنگی با این فیلترها پیدا نشد", color = textSecondary, fontSize = 12.sp)
                    OutlinedButton(onClick = s::clearFiltersAndSearch, content = ComposableSingletonsMainActivity.showFullArchiveOutlined)
                }
            }
        }
    }
}

@Composable
fun SongDetailPage(s: PrivolinAppState) {
    // Nothing is drawn until a song has been chosen for viewing.
    val song = s.currentViewSong.value ?: return
    val online = s.isOnline.value
    // Shows pause only when this song is both current and playing.
    val isCurrent = s.currentTrack.value?.id == song.id && s.isPlaying.value
    // A song counts as cached when it appears in the offline list.
    val isCached = s.offlineSongs.value.any { it.id == song.id }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OptimizedCoverImage(song.fullCoverUrl, song.title, Modifier.size(220.dp).clip(RoundedCornerShape(16.dp)), 600)
        Text(song.title, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(song.displayArtist, color = textSecondary, fontSize = 14.sp)
        if (song.album.isNotBlank()) Text("آلبوم: ${song.album}", color = textSecondary, fontSize = 12.sp)
        Text("سبک: ${song.style} · قطعه ${song.trackNumber} · ${song.duration}", color = textSecondary, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            QualityBadgeView(song)
            Text("${song.playCount} پخش · ${song.likeCount} لایک", color = textSecondary, fontSize = 11.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The playing list is kept only if it holds this song. Otherwise an empty context
            // makes playNextTrack look for the song in featured, explore and archive. If the song
            // is already current, the call toggles pause.
            IconButton(
                onClick = { PrivolinAdManager.runWithSmartInterstitial(online) { s.play(song, s.playingContextList.value.takeIf { list -> list.any { it.id == song.id } }.orEmpty()) } },
                modifier = Modifier.size(48.dp).clip(CircleShape).background(spotifyGreen).testTag("song_play")
            ) { PlayPauseIcon(isCurrent)() }
            // toggleLike builds the click callback during composition, with the online state of
            // that moment.
            IconButton(onClick = s.toggleLike(song), modifier = Modifier.testTag("song_like")) { SongLikeIcon(song) }
            IconButton(onClick = { shareSong(s.context, song) }, content = ComposableSingletonsMainActivity.shareIcon)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = ShowSongModalAction(song, s.user, s.toastMsg, s.navHistory, s.currentPage, s.navIndex, s.targetSongForModal),
                content = ComposableSingletonsMainActivity.addToPlaylistButton
            )
            Button(onClick = s.download(song), content = ComposableSingletonsMainActivity.downloadLabel)
        }
        // Offered only for cached songs. The callback is given offlineSongToDelete, which Sheets
        // watches to show the confirmation.
        if (isCached) {
            OutlinedButton(onClick = RemoveOfflineSong(song, s.offlineSongToDelete), content = ComposableSingletonsMainActivity.removeFromOfflineLabel)
        }
        // The song's text box is left out when the text is blank.
        if (song.text.isNotBlank()) {
            Text(song.text, color = textPrimary, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bgCard).padding(12.dp))
        }
    }
}

@Composable
fun LibraryPage(s: PrivolinAppState) {
    val online = s.isOnline.value
    // Offline songs are listed in full; only the playlists are paged.
    val offline = s.offlineSongs.value
    val offlineContent = PrivolinNativeAppItemContent(
        offline, s.exoPlayer, s.context, s.likedStore, s.offlineStore, online, s.scope, s.apiClient, s.currentTrack,
        s.isPlaying, s.currentViewSong, s.navHistory, s.currentPage, s.navIndex, s.offlineSongs, s.historyStack,
        s.recentPlayedIds, s.playingContextList, s.user, s.currentTimeMs, s.durationMs, s.toastMsg, s.allArchiveSongs,
        s.featuredSongs, s.exploreSongs, s.activePlaylistSongs, s.targetSongForModal, s.offlineSongToDelete
    )
    // Five playlists per page, with the page state clamped as the list changes.
    val (pagePlaylists, pageCount) = s.playlists.value.page(s.playlistsPage, PLAYLISTS_PAGE_SIZE)
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Title("آهنگ‌های آفلاین (${offline.size})", Modifier.weight(1f))
                if (offline.isNotEmpty()) {
                    // Only sets the flag; the deletion happens after confirming in Sheets.
                    IconButton(onClick = { s.showDeleteAllOffline.value = true }, content = ComposableSingletonsMainActivity.deleteAllOfflineIcon)
                }
            }
        }
        // An empty card stands in for an empty offline list.
        if (offline.isEmpty()) {
            item(content = ComposableSingletonsMainActivity.offlineEmptyCard)
        } else {
            items(offline.size, PrivolinNativeAppItemKey({ it.id }, offline), PrivolinNativeAppItemContentType({ "offline_row" }, offline)) {
                offlineContent(this, it)
            }
        }
        item { Title("پلی‌لیست‌های ابری", Modifier.padding(top = 12.dp)) }
        // Cloud playlists need an account, so a signed-out user sees only a login button.
        if (s.user.value == null) {
            item { Button(onClick = { s.navigate("auth") }, content = ComposableSingletonsMainActivity.freeLoginLabel) }
        } else {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { Field(s.inlineNewPlaylistTitle, "نام پلی‌لیست جدید") }
                    // Creates a playlist from the inline title and refreshes the list; the button
                    // is disabled while isActionLoading is true.
                    Button(
                        onClick = {
                            s.scope.launch {
                                createPlaylistAndRefresh(s.apiClient, s.isActionLoading, s.inlineNewPlaylistTitle, s.playlists, s.playlistsPage, s.toastMsg)
                            }
                        },
                        enabled = !s.isActionLoading.value,
                        content = ComposableSingletonsMainActivity.createListLabel
                    )
                }
            }
            // Rows are keyed by playlist id and show only the current page.
            items(pagePlaylists.size, ItemKeyLambda({ (it as PlaylistModel).id }, pagePlaylists), PrivolinItemsContentType({ "playlist_row" }, pagePlaylists)) { index ->
                val pl = pagePlaylists[index]
                // OpenPlaylistDetail receives this playlist with the paging, loading, like and
                // navigation state; a click on the row runs it through the interstitial gate.
                val open = OpenPlaylistDetail(
                    online, pl, s.scope, s.toastMsg, s.currentPlaylistDetails, s.playlistDetailPage, s.apiClient,
                    s.isActionLoading, s.likedStore, s.user, s.activePlaylistSongs, s.navHistory, s.currentPage, s.navIndex
                )
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bgCard)
                        .clickable { PrivolinAdManager.runWithSmartInterstitial(online, open) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(pl.name, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("${pl.totalSongs} آهنگ", color = textSecondary, fontSize = 11.sp)
                    }
                    // Deleting asks for confirmation first: ConfirmDeletePlaylist is given
                    // playlistToDelete, which Sheets watches.
                    IconButton(onClick = ConfirmDeletePlaylist(pl, s.playlistToDelete), content = ComposableSingletonsMainActivity.deletePlaylistIcon)
                }
            }
            item { PagingRow(s.playlistsPage, pageCount, ComposableSingletonsMainActivity.previousBoldButton, ComposableSingletonsMainActivity.nextBlackButton) }
        }
    }
}

@Composable
fun PlaylistDetailPage(s: PrivolinAppState) {
    // Nothing shows until a playlist has been opened.
    val pl = s.currentPlaylistDetails.value ?: return
    val online = s.isOnline.value
    val songs = s.activePlaylistSongs.value
    val (pageSongs, pageCount) = songs.page(s.playlistDetailPage, PLAYLIST_DETAIL_PAGE_SIZE)
    // The second argument is the index of this page's first song in the whole playlist: page 3 at
    // 10 per page gives 20.
    val content = SongRowContent(
        pageSongs, (s.playlistDetailPage.value - 1) * PLAYLIST_DETAIL_PAGE_SIZE, s.currentTrack, s.isPlaying,
        s.currentViewSong, s.navHistory, s.currentPage, s.navIndex, s.exoPlayer, s.context, s.likedStore, s.offlineStore,
        online, s.scope, s.apiClient, s.activePlaylistSongs, s.historyStack, s.recentPlayedIds, s.playingContextList,
        s.user, s.currentTimeMs, s.durationMs, s.offlineSongs, pl, s.toastMsg, s.allArchiveSongs, s.featuredSongs,
        s.exploreSongs, s.isActionLoading, s.playlists
    )
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Title(pl.name)
                    Text("${songs.size} آهنگ", color = textSecondary, fontSize = 11.sp)
                }
                // Plays the first song through the interstitial gate, with PlaySongAction
                // receiving activePlaylistSongs. The button is disabled on an empty playlist, and
                // the null check covers the same case.
                Button(
                    onClick = {
                        val first = songs.firstOrNull()
                        if (first != null) PrivolinAdManager.runWithSmartInterstitial(online) {
                            PlaySongAction(
                                first, s.activePlaylistSongs, s.exoPlayer, online, s.currentTrack, s.context, s.historyStack,
                                s.recentPlayedIds, s.offlineStore, s.scope, s.playingContextList, s.likedStore, s.user,
                                s.currentTimeMs, s.durationMs, s.offlineSongs, s.apiClient
                            )()
                        }
                    },
                    enabled = songs.isNotEmpty(),
                    content = ComposableSingletonsMainActivity.playListButton
                )
                // The same confirm-first delete as the library rows.
                IconButton(onClick = ConfirmDeletePlaylist(pl, s.playlistToDelete), content = ComposableSingletonsMainActivity.deletePlaylistIcon)
            }
        }
        // Rows are keyed by song id and show only the current page.
        items(pageSongs.size, PrivolinItemsIndexedKey({ _, song -> (song as Song).id }, pageSongs), SongRowItemType(pageSongs)) {
            content(this, it)
        }
        item { PagingRow(s.playlistDetailPage, pageCount, ComposableSingletonsMainActivity.previousPageButton, ComposableSingletonsMainActivity.nextPageButton) }
    }
}

@Composable
fun AuthPage(s: PrivolinAppState) {
    // Form state is remembered only while this page stays composed; leaving the page clears it.
    val isSignUp = remember { mutableStateOf(false) }
    val identifier = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val fullName = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The active mode is a filled button whose click does nothing; the other mode is
            // outlined and switches to it. Both modes share the password field.
            for ((signUp, label) in listOf(false to ComposableSingletonsMainActivity.loginShortLabel, true to ComposableSingletonsMainActivity.signUpLabel)) {
                if (isSignUp.value == signUp) Button(onClick = {}, content = label)
                else OutlinedButton(onClick = { isSignUp.value = signUp }, content = label)
            }
        }
        if (isSignUp.value) {
            Field(fullName, "نام کامل")
            Field(username, "نام کاربری")
            Field(email, "ایمیل")
            Field(password, "رمز عبور", password = true)
        } else {
            Field(identifier, "نام کاربری یا ایمیل")
            Field(password, "رمز عبور", password = true)
        }
        Button(
            onClick = {
                s.scope.launch {
                    // The mode is read at click time. Each path gets the full sync state plus
                    // navigation state, and isOnline as it is at the click.
                    if (isSignUp.value) {
                        registerAndSync(
                            s.apiClient, s.isActionLoading, fullName, username, email, password, s.offlineStore, s.isOnline.value,
                            s.isRefreshingArchive, s.likedStore, s.user, s.offlineSongs, s.featuredSongs, s.allArchiveSongs,
                            s.exploreSongs, s.playlists, s.activePlaylistSongs, s.currentPlaylistDetails, s.allStyles,
                            s.currentPage, s.searchKeyword, s.selectedStyle, s.trackMin, s.trackMax, s.currentViewSong,
                            s.currentTrack, s.toastMsg, s.navHistory, s.navIndex
                        )
                    } else {
                        loginAndSync(
                            s.apiClient, s.isActionLoading, identifier, password, s.offlineStore, s.isOnline.value,
                            s.isRefreshingArchive, s.likedStore, s.user, s.offlineSongs, s.featuredSongs, s.allArchiveSongs,
                            s.exploreSongs, s.playlists, s.activePlaylistSongs, s.currentPlaylistDetails, s.allStyles,
                            s.currentPage, s.searchKeyword, s.selectedStyle, s.trackMin, s.trackMax, s.currentViewSong,
                            s.currentTrack, s.toastMsg, s.navHistory, s.navIndex
                        )
                    }
                }
            },
            enabled = !s.isActionLoading.value,
            modifier = Modifier.fillMaxWidth(),
            content = if (isSignUp.value) ComposableSingletonsMainActivity.createAccountLabel else ComposableSingletonsMainActivity.loginToPrivolinLabel
        )
        // Spinner shown while the request runs; the submit button is disabled during the same
        // period.
        if (s.isActionLoading.value) CircularProgressIndicator(color = spotifyGreen)
    }
}

@Composable
fun ProfilePage(s: PrivolinAppState) {
    // Drawn only for a signed-in user; PrivolinNativeApp routes signed-out users to AuthPage.
    val profile = s.user.value ?: return
    val editFullName = remember { mutableStateOf("") }
    val editUsername = remember { mutableStateOf("") }
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    // Seeds the edit fields, and seeds them again whenever the profile's name or username changes
    // (after a save, for example), replacing unsaved edits.
    LaunchedEffect(profile.fullName, profile.username) {
        editFullName.value = profile.fullName
        editUsername.value = profile.username
    }
    // A cancelled pick returns null and does nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) s.scope.launch { updateAvatar(s.apiClient, s.context, uri, s.isAvatarUploading, s.user, s.toastMsg) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A missing avatar URL is passed as an empty string.
            OptimizedCoverImage(profile.fullAvatarUrl.orEmpty(), "تصویر پروفایل", Modifier.size(72.dp).clip(CircleShape), 200)
            Column(Modifier.weight(1f)) {
                Text(profile.fullName, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black)
                Text("@${profile.username} · ${profile.email}", color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled while an avatar upload or delete is running.
            Button(onClick = { picker.launch("image/*") }, enabled = !s.isAvatarUploading.value, content = ComposableSingletonsMainActivity.changeImageLabel)
            // Delete is offered only when a profile image is set.
            if (profile.profileImage.isNotBlank()) {
                IconButton(
                    onClick = { s.scope.launch { deleteProfileAvatar(s.apiClient, s.isAvatarUploading, s.user, s.toastMsg) } },
                    content = ComposableSingletonsMainActivity.deleteImageIcon
                )
            }
            if (s.isAvatarUploading.value) CircularProgressIndicator(Modifier.size(22.dp), color = spotifyGreen)
        }
        Field(editFullName, "نام کامل")
        Field(editUsername, "نام کاربری")
        // Saves the edited name and username; disabled while another action runs.
        Button(
            onClick = { s.scope.launch { updateProfile(s.apiClient, s.isActionLoading, editFullName, editUsername, s.user, s.toastMsg) } },
            enabled = !s.isActionLoading.value,
            content = ComposableSingletonsMainActivity.saveChangesLabel
        )
        Field(oldPassword, "رمز عبور فعلی", password = true)
        Field(newPassword, "رمز عبور جدید", password = true)
        Field(confirmPassword, "تکرار رمز عبور جدید", password = true)
        // The three password fields go to changePassword exactly as typed.
        Button(
            onClick = { s.scope.launch { changePassword(s.apiClient, s.isActionLoading, oldPassword, newPassword, confirmPassword, s.toastMsg) } },
            enabled = !s.isActionLoading.value,
            content = ComposableSingletonsMainActivity.updatePasswordLabel
        )
        OutlinedButton(
            onClick = {
                s.scope.launch {
                    // Logout receives the sync and navigation state along with the user and
                    // playlists.
                    logout(
                        s.apiClient, s.isActionLoading, s.user, s.playlists, s.offlineStore, s.isOnline.value, s.isRefreshingArchive,
                        s.likedStore, s.offlineSongs, s.featuredSongs, s.allArchiveSongs, s.exploreSongs, s.activePlaylistSongs,
                        s.currentPlaylistDetails, s.allStyles, s.currentPage, s.searchKeyword, s.selectedStyle, s.trackMin,
                        s.trackMax, s.currentViewSong, s.currentTrack, s.toastMsg, s.navHistory, s.navIndex
                    )
                }
            },
            content = ComposableSingletonsMainActivity.logoutLabel
        )
    }
}

@Composable
fun MiniPlayer(s: PrivolinAppState) {
    val song = s.currentTrack.value ?: return
    // Tapping the row opens the full player over everything.
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF1C1C20)).clickable { s.showFullPlayer.value = true }.padding(8.dp).testTag("mini_player"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OptimizedCoverImage(song.fullCoverUrl, song.title, Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)), 120)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(song.title, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.displayArtist, color = textSecondary, fontSize = 10.sp, maxLines = 1)
        }
        if (s.isAudioLoading.value) CircularProgressIndicator(Modifier.size(18.dp), color = spotifyGreen, strokeWidth = 2.dp)
        // The song is always current here, so the call toggles between pause and play.
        IconButton(
            onClick = { s.play(song, s.playingContextList.value) },
            modifier = Modifier.size(34.dp).clip(CircleShape).background(spotifyGreen).testTag("mini_play")
        ) { PlayPauseIcon(s.isPlaying.value)() }
        // A manual next, so repeat-one does not hold playback on the same song.
        IconButton(onClick = { s.playNext(false) }, content = ComposableSingletonsMainActivity.nextTrackIcon)
    }
}

/**
 * Minutes are not wrapped into hours: 125000 ms gives 2:05 and 3725000 ms gives 62:05.
 */
private fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

@Composable
fun FullPlayer(s: PrivolinAppState) {
    val song = s.currentTrack.value ?: return
    // Holds the thumb position while dragging, and is null otherwise, so the slider follows the
    // polled position.
    val seekTo = remember { mutableStateOf<Float?>(null) }
    // At least 1 ms, so the slider range stays non-empty before a duration is known.
    val duration = s.durationMs.value.coerceAtLeast(1L)
    // The empty clickable swallows taps, so nothing underneath responds while the player covers
    // the screen.
    Column(
        Modifier.fillMaxSize().background(bgScreen).clickable(remember { MutableInteractionSource() }, null) {}.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { s.showFullPlayer.value = false }, content = ComposableSingletonsMainActivity.closeIcon)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { shareSong(s.context, song) }, content = ComposableSingletonsMainActivity.shareIconSecondary)
        }
        OptimizedCoverImage(song.fullCoverUrl, song.title, Modifier.size(260.dp).clip(RoundedCornerShape(16.dp)), 700)
        Text(song.title, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text(song.displayArtist, color = textSecondary, fontSize = 13.sp)
        // The value is clamped into the range. The player seeks only when the drag ends, and
        // currentTimeMs is set at once so the slider does not jump back before the next 500 ms
        // poll.
        Slider(
            value = (seekTo.value ?: s.currentTimeMs.value.toFloat()).coerceIn(0f, duration.toFloat()),
            onValueChange = { seekTo.value = it },
            onValueChangeFinished = {
                seekTo.value?.let { s.exoPlayer.seekTo(it.toLong()); s.currentTimeMs.value = it.toLong() }
                seekTo.value = null
            },
            valueRange = 0f..duration.toFloat(),
            modifier = Modifier.testTag("seek")
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(formatTime(s.currentTimeMs.value), color = textSecondary, fontSize = 11.sp)
            Text(formatTime(s.durationMs.value), color = textSecondary, fontSize = 11.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only flips the flag; playNextTrack reads it at the next advance.
            IconButton(onClick = { s.isShuffleOn.value = !s.isShuffleOn.value }) {
                Icon(Icons.Default.Shuffle, "پخش تصادفی", tint = if (s.isShuffleOn.value) spotifyGreen else textSecondary)
            }
            IconButton(onClick = {
                // the song before the current one in the history, else the current one from its start
                if (s.historyStack.size > 1) {
                    // The last entry is the current song. It is dropped, then the entry before it
                    // is removed and played, and handlePlaySong appends it again: [A, B, C]
                    // playing C becomes [A, B] playing B.
                    s.historyStack.removeAt(s.historyStack.lastIndex)
                    s.play(s.historyStack.removeAt(s.historyStack.lastIndex), s.playingContextList.value)
                } else {
                    // With one entry or none, the current song restarts from 0.
                    s.exoPlayer.seekTo(0)
                }
            }, modifier = Modifier.testTag("previous"), content = ComposableSingletonsMainActivity.skipPreviousLargeIcon)
            IconButton(
                onClick = { s.play(song, s.playingContextList.value) },
                modifier = Modifier.size(56.dp).clip(CircleShape).background(spotifyGreen).testTag("full_play")
            ) {
                if (s.isAudioLoading.value) CircularProgressIndicator(Modifier.size(24.dp), color = Color.Black) else PlayPauseIcon(s.isPlaying.value)()
            }
            IconButton(onClick = { s.playNext(false) }, modifier = Modifier.testTag("next"), content = ComposableSingletonsMainActivity.skipNextLargeIcon)
            // Advances to the next RepeatModeState entry in declaration order, wrapping from the
            // last entry back to the first.
            IconButton(onClick = {
                s.repeatMode.value = RepeatModeState.entries[(s.repeatMode.value.ordinal + 1) % RepeatModeState.entries.size]
            }) {
                Icon(
                    if (s.repeatMode.value == RepeatModeState.REPEAT_ONE) Icons.Default.RepeatOne else Icons.Default.Repeat,
                    "تکرار",
                    tint = if (s.repeatMode.value == RepeatModeState.OFF) textSecondary else spotifyGreen
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("پخش خودکار آهنگ مرتبط", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp))
            // playNextTrack asks the server for a related song at the end of a list only while
            // this is on.
            Switch(checked = s.autoRelated.value, onCheckedChange = { s.autoRelated.value = it })
        }
    }
}

@Composable
fun Sheets(s: PrivolinAppState) {
    val online = s.isOnline.value
    // One style sheet serves both the home chips and the search filter; StyleItemContent receives
    // styleModalTarget with both style states and the search state.
    if (s.showStyleSelectorModal.value) {
        val styles = s.allStyles.value
        // Song counts are passed as a map from style id, so each row can look up its count.
        val styleContent = StyleItemContent(
            styles, styles.associate { it.id to it.musicCount }, s.scope, online, s.apiClient, s.likedStore,
            s.styleModalTarget, s.homeSelectedStyle, s.selectedStyle, s.searchKeyword, s.trackMin, s.trackMax, s.searchJob,
            s.explorePage, s.allArchiveSongs, s.offlineSongs, s.exploreSongs, s.isSearchLoading, s.user, s.showStyleSelectorModal
        )
        Sheet({ s.showStyleSelectorModal.value = false }) {
            Title("انتخاب سبک")
            // weight with fill = false lets the list shrink to its content yet stop at the space
            // left in the 560 dp sheet, keeping the button below it visible.
            LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(styles.size, ItemKeyLambda({ (it as MusicStyle).id }, styles), ItemContentTypeLambda(NullItemKey, styles)) {
                    styleContent(this, it)
                }
            }
            TextButton(onClick = { s.showStyleSelectorModal.value = false }, content = ComposableSingletonsMainActivity.closeTextWhite)
        }
    }
    val target = s.targetSongForModal.value
    // Hidden while the create sheet is open; targetSongForModal stays set, so closing that sheet
    // brings this one back.
    if (target != null && !s.showCreatePlaylistModal.value) {
        Sheet({ s.targetSongForModal.value = null }) {
            Title("افزودن «${target.title}» به پلی‌لیست")
            LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each row adds the target song to that playlist; addSongToPlaylist also receives
                // targetSongForModal and the playlists state.
                items(s.playlists.value, key = { it.id }) { pl ->
                    Text(
                        "${pl.name} (${pl.totalSongs})",
                        color = textPrimary,
                        fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bgCard)
                            .clickable { s.scope.launch { addSongToPlaylist(s.apiClient, pl, target, s.toastMsg, s.playlists, s.targetSongForModal) } }
                            .padding(12.dp)
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { s.showCreatePlaylistModal.value = true }) { Text("+ پلی‌لیست جدید", fontSize = 12.sp) }
                TextButton(onClick = { s.targetSongForModal.value = null }, content = ComposableSingletonsMainActivity.cancelTextWhiteDefault)
            }
        }
    }
    // The create sheet uses newPlaylistName, kept apart from the library's inline title field.
    if (s.showCreatePlaylistModal.value) {
        Sheet({ s.showCreatePlaylistModal.value = false }) {
            Title("ساخت پلی‌لیست")
            Field(s.newPlaylistName, "نام پلی‌لیست")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { s.scope.launch { createPlaylist(s.apiClient, s.newPlaylistName, s.playlists, s.showCreatePlaylistModal, s.toastMsg) } },
                    content = ComposableSingletonsMainActivity.createLabel
                )
                TextButton(onClick = { s.showCreatePlaylistModal.value = false }, content = ComposableSingletonsMainActivity.cancelTextWhite)
            }
        }
    }
    // Each confirm sheet stays open while its state is set; dismissing or cancelling resets that
    // state.
    val playlist = s.playlistToDelete.value
    if (playlist != null) {
        ConfirmSheet(
            "پلی‌لیست «${playlist.name}» حذف شود؟", { s.playlistToDelete.value = null },
            ComposableSingletonsMainActivity.deleteBoldLabel, ComposableSingletonsMainActivity.cancelOutlinedLabel
        ) {
            s.scope.launch {
                deletePlaylist(s.apiClient, playlist, s.isActionLoading, s.playlists, s.playlistToDelete, s.currentPage, s.navHistory, s.navIndex, s.toastMsg)
            }
        }
    }
    val offlineSong = s.offlineSongToDelete.value
    if (offlineSong != null) {
        ConfirmSheet(
            "«${offlineSong.title}» از حافظه آفلاین حذف شود؟", { s.offlineSongToDelete.value = null },
            ComposableSingletonsMainActivity.deleteBoldLabel, ComposableSingletonsMainActivity.cancelOutlinedLabel
        ) {
            // The store returns the remaining offline songs, which replace the list.
            s.offlineSongs.value = s.offlineStore.removeSongFromCache(offlineSong.id)
            s.offlineSongToDelete.value = null
        }
    }
    if (s.showDeleteAllOffline.value) {
        ConfirmSheet(
            "همه ${s.offlineSongs.value.size} آهنگ آفلاین حذف شوند؟", { s.showDeleteAllOffline.value = false },
            ComposableSingletonsMainActivity.deleteAllLabel, ComposableSingletonsMainActivity.cancelTextWhite12
        ) {
            // Returns what is left after clearing, which becomes the offline list.
            s.offlineSongs.value = s.offlineStore.clearAllOfflineSongs()
            s.showDeleteAllOffline.value = false
        }
    }
}

/**
 * The cancel button and a tap on the backdrop both call onDismiss. Only the confirm button runs
 * onConfirm, so onConfirm has to close the sheet itself, as every caller above does.
 */
@Composable
private fun ConfirmSheet(
    title: String,
    onDismiss: () -> Unit,
    confirm: @Composable RowScope.() -> Unit,
    cancel: @Composable RowScope.() -> Unit,
    onConfirm: () -> Unit,
) = Sheet(onDismiss) {
    Title(title)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onConfirm, content = confirm)
        OutlinedButton(onClick = onDismiss, content = cancel)
    }
}
