/*
 * Boots the app's only activity and builds its whole Compose tree: a dark Material theme with the
 * custom typography, a forced right-to-left layout, and PrivolinNativeApp as the root.
 * PrivolinAppState is made once per composition and holds every piece of shared UI and playback
 * state. It also has thin wrappers that pass that state into the top-level action functions, so
 * pages call s.play, s.search or s.sync instead of threading dozens of arguments.
 * PrivolinNativeApp connects outside events to that state: network changes, player events, a
 * position poll, the toast timer and back presses. It then draws the page named by currentPage
 * inside a Scaffold with TopBar, mini player, banner ad and BottomBar, and stacks sheets, the full
 * player and the toast above it.
 */
package ir.privolin.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.adivery.sdk.AdiveryBannerAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen background shared by the theme's background and surface, the root Box, the Scaffold
 * container and the full-screen player, so every layer behind the content matches.
 */
val bgScreen = Color(0xFF121214)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so buildTypography below reads IranYekanFontManager.fontFamily
        // only after initFont has been given this context.
        IranYekanFontManager.initFont(this)
        setContent {
            // Only primary, onPrimary, background and surface are set here; every other colour
            // role keeps darkColorScheme's default.
            MaterialTheme(
                colorScheme = darkColorScheme(primary = spotifyGreen, onPrimary = Color.Black, background = bgScreen, surface = bgScreen),
                typography = IranYekanFontManager.buildTypography(IranYekanFontManager.fontFamily)
            ) {
                // Right-to-left is forced for the whole tree whatever the device locale, which
                // reverses Row order and mirrors AutoMirrored icons such as TopBar's back arrow.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) { PrivolinNativeApp() }
            }
        }
    }
}

/**
 * Every state the app's screens and the app's actions share, made once by PrivolinNativeApp,
 * with the calls the screens make most.
 */
class PrivolinAppState(val context: Context, val scope: CoroutineScope) {
    /**
     * Created or reused through PrivolinPlayerManager. Fields initialise in declaration order, and
     * isPlaying further down reads this player's isPlaying, so the player must be declared before
     * it.
     */
    val exoPlayer = PrivolinPlayerManager.getOrCreatePlayer(context)
    /**
     * The !! throws NullPointerException while PrivolinPlayerManager.apiClient is still null, so
     * this state may only be built after that field has been set.
     */
    val apiClient = PrivolinPlayerManager.apiClient!!
    val likedStore = LikedSongsStore(context)
    val offlineStore = OfflineMetadataStore(context)
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Seeded once from the active network; after that only the default-network callback registered
     * in PrivolinNativeApp changes it.
     */
    val isOnline = mutableStateOf(connectivity.activeNetworkInfo?.isConnected == true)
    /**
     * currentPage always equals navHistory[navIndex]: navigateTo and goBack update both together,
     * starting from a single "home" entry at index 0.
     */
    val currentPage = mutableStateOf("home")
    val navHistory = mutableStateListOf("home")
    val navIndex = mutableStateOf(0)
    /**
     * A message plus an isError flag; PrivolinNativeApp draws it and clears it 3.5 s after it is
     * set.
     */
    val toastMsg = mutableStateOf<Pair<String, Boolean>?>(null)
    val user = mutableStateOf<UserProfile?>(null)
    val isActionLoading = mutableStateOf(false)
    val isRefreshingArchive = mutableStateOf(false)
    val isSearchLoading = mutableStateOf(false)
    val isAudioLoading = mutableStateOf(false)
    val isAvatarUploading = mutableStateOf(false)
    /**
     * Only the initial value comes from the player here. The player listener built in
     * PrivolinNativeApp receives this state, and the position poll runs only while it is true.
     */
    val isPlaying = mutableStateOf(exoPlayer.isPlaying)
    val isAdLoaded = mutableStateOf(false)

    val offlineSongs = mutableStateOf(emptyList<Song>())
    val featuredSongs = mutableStateOf(emptyList<Song>())
    val allArchiveSongs = mutableStateOf(emptyList<Song>())
    val exploreSongs = mutableStateOf(emptyList<Song>())
    val activePlaylistSongs = mutableStateOf(emptyList<Song>())
    /**
     * The list the current song was started from. playNextTrack picks the next song from it, and
     * falls back to the featured, explore or archive list when it is empty.
     */
    val playingContextList = mutableStateOf(emptyList<Song>())
    val playlists = mutableStateOf(emptyList<PlaylistModel>())
    val currentPlaylistDetails = mutableStateOf<PlaylistModel?>(null)
    val allStyles = mutableStateOf(StyleCatalog.allStyles)

    /**
     * Filter inputs stay raw text. Only the offline search parses the track bounds with
     * toIntOrNull; the server search gets the strings as typed.
     */
    val searchKeyword = mutableStateOf("")
    val trackMin = mutableStateOf("")
    val trackMax = mutableStateOf("")
    val selectedStyle = mutableStateOf<MusicStyle?>(null)
    /**
     * The home page's style chips use this, kept apart from the search filter selectedStyle;
     * styleModalTarget tells the style sheet which of the two it sets.
     */
    val homeSelectedStyle = mutableStateOf<MusicStyle?>(null)
    /**
     * The running debounced search; every new search cancels it before launching its replacement.
     */
    val searchJob = mutableStateOf<Job?>(null)
    /**
     * One-based page numbers for the three paged lists, clamped into range each time their page is
     * drawn.
     */
    val explorePage = mutableStateOf(1)
    val playlistsPage = mutableStateOf(1)
    val playlistDetailPage = mutableStateOf(1)

    val currentViewSong = mutableStateOf<Song?>(null)
    val currentTrack = mutableStateOf<Song?>(null)
    /**
     * Every song started through handlePlaySong is appended here; the full player's previous
     * button pops entries off the end.
     */
    val historyStack = mutableStateListOf<Song>()
    /**
     * Play order without duplicates, the latest id last; shuffle in playNextTrack prefers songs
     * whose ids are not found here.
     */
    val recentPlayedIds = mutableStateListOf<Int>()
    /**
     * Cycled by the full player's repeat button; playNextTrack reads it for repeat-one and
     * repeat-all.
     */
    val repeatMode = mutableStateOf(RepeatModeState.OFF)
    val isShuffleOn = mutableStateOf(false)
    val autoRelated = mutableStateOf(true)
    /**
     * Both in milliseconds. currentTimeMs is polled from the player every 500 ms while playing,
     * and durationMs starts from the song's metadata in handlePlaySong.
     */
    val currentTimeMs = mutableStateOf(0L)
    val durationMs = mutableStateOf(0L)
    val showFullPlayer = mutableStateOf(false)

    /**
     * Visibility flags and targets of the overlays drawn by Sheets. A non-null song, playlist or
     * offline song opens its sheet, and setting it back to null closes that sheet.
     */
    val showStyleSelectorModal = mutableStateOf(false)
    val styleModalTarget = mutableStateOf("home")
    val targetSongForModal = mutableStateOf<Song?>(null)
    val showCreatePlaylistModal = mutableStateOf(false)
    val newPlaylistName = mutableStateOf("")
    val inlineNewPlaylistTitle = mutableStateOf("")
    val playlistToDelete = mutableStateOf<PlaylistModel?>(null)
    val offlineSongToDelete = mutableStateOf<Song?>(null)
    val showDeleteAllOffline = mutableStateOf(false)

    /**
     * Appends page right after the current index; any entries that goBack stepped over are dropped
     * first.
     */
    fun navigate(page: String) = navigateTo(navHistory, currentPage, navIndex, page)

    /**
     * Expects navIndex > 0, and both callers, the back-press handler and TopBar's back button, run
     * it only then. Entries after the new index stay in navHistory until the next navigate removes
     * them.
     */
    fun goBack() {
        navIndex.value -= 1
        currentPage.value = navHistory[navIndex.value]
    }

    /**
     * isOnline.value is read when sync is called, so a connectivity change during the refresh does
     * not switch its branch.
     */
    suspend fun sync() = syncAccountAndArchive(
        offlineStore, isOnline.value, apiClient, isRefreshingArchive, likedStore, user, offlineSongs, featuredSongs,
        allArchiveSongs, exploreSongs, playlists, activePlaylistSongs, currentPlaylistDetails, allStyles, currentPage,
        searchKeyword, selectedStyle, trackMin, trackMax, currentViewSong, currentTrack
    )

    /**
     * Filter values are read at call time and passed next to their state holders, so a debounced
     * search uses the filters as they stood when it was requested; a later call replaces it.
     */
    fun search(debounceMs: Long) = executeOptimizedSearch(
        scope, searchKeyword, selectedStyle, trackMin, trackMax, searchJob, isOnline.value, apiClient, explorePage,
        allArchiveSongs, offlineSongs, exploreSongs, isSearchLoading, likedStore, user, searchKeyword.value,
        selectedStyle.value, trackMin.value, trackMax.value, debounceMs
    )

    /**
     * With every filter blank and no style, the immediate search (no debounce) reuses the archive
     * already loaded when online, without a request, as long as that archive is not empty.
     */
    fun clearFiltersAndSearch() {
        searchKeyword.value = ""
        selectedStyle.value = null
        trackMin.value = ""
        trackMax.value = ""
        search(0)
    }

    /**
     * Playing the current song again only toggles pause; any other song becomes current, with list
     * as its playing context.
     */
    fun play(song: Song, list: List<Song>) = handlePlaySong(
        exoPlayer, isOnline.value, currentTrack, context, historyStack, recentPlayedIds, offlineStore, scope,
        playingContextList, likedStore, user, currentTimeMs, durationMs, offlineSongs, apiClient, song, list
    )

    /**
     * Buttons pass isAuto = false, so repeat-one replays the song only on automatic advances.
     */
    fun playNext(isAuto: Boolean) = playNextTrack(
        exoPlayer, isOnline.value, recentPlayedIds, scope, currentTrack, repeatMode, offlineSongs, isShuffleOn, context,
        historyStack, offlineStore, playingContextList, likedStore, user, currentTimeMs, durationMs, apiClient,
        autoRelated, isAudioLoading, allArchiveSongs, featuredSongs, exploreSongs, toastMsg, isAuto
    )

    /**
     * Called while composing an onClick, so the returned callback carries isOnline as it was at
     * that composition.
     */
    fun toggleLike(song: Song): () -> Unit = ToggleLikeAction(
        song, isOnline.value, scope, toastMsg, user, navHistory, currentPage, navIndex, likedStore, historyStack,
        offlineStore, allArchiveSongs, featuredSongs, exploreSongs, offlineSongs, activePlaylistSongs,
        playingContextList, currentViewSong, currentTrack, apiClient
    )

    /**
     * Like toggleLike, returns the click callback with isOnline captured at the time of the call.
     */
    fun download(song: Song): () -> Unit = OfficialDownloadAction(song, isOnline.value, toastMsg, scope, apiClient, context)
}

@Composable
fun PrivolinNativeApp() {
    val context = LocalContext.current
    // the player must be called on the main thread, also after a coroutine of this scope has waited on IO
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // remember keeps one state object for the life of this composition, holding the context and
    // scope from the first pass.
    val s = remember { PrivolinAppState(context, scope) }
    // Reading isOnline here recomposes on connectivity changes and rebuilds the player-listener
    // effect below.
    val online = s.isOnline.value

    // Keyed on the connectivity service, so the callback is registered once and unregistered when
    // PrivolinNativeApp leaves composition.
    DisposableEffect(s.connectivity) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                s.isOnline.value = true
            }

            override fun onLost(network: Network) {
                s.isOnline.value = false
            }
        }
        s.connectivity.registerDefaultNetworkCallback(callback)
        onDispose { s.connectivity.unregisterNetworkCallback(callback) }
    }
    // The listener takes online as a plain Boolean, so the effect is keyed on it and rebuilt with
    // a new listener whenever connectivity changes. PlayerListenerDisposable is the result
    // DisposableEffect requires for its cleanup.
    DisposableEffect(s.exoPlayer, online) {
        val listener = PrivolinNativeAppPlayerListener(
            s.isPlaying, s.exoPlayer, s.isAudioLoading, s.durationMs, online, s.recentPlayedIds, s.scope, s.currentTrack,
            s.repeatMode, s.offlineSongs, s.isShuffleOn, context, s.historyStack, s.offlineStore, s.playingContextList,
            s.likedStore, s.user, s.currentTimeMs, s.apiClient, s.autoRelated, s.allArchiveSongs, s.featuredSongs,
            s.exploreSongs, s.toastMsg
        )
        s.exoPlayer.addListener(listener)
        PlayerListenerDisposable(s.exoPlayer, listener)
    }
    // Restarts on each change of isPlaying. While it is true, the loop copies the player position
    // every 500 ms; when it turns false, the new run sees false and ends at once.
    LaunchedEffect(s.isPlaying.value) {
        while (s.isPlaying.value) {
            s.currentTimeMs.value = s.exoPlayer.currentPosition
            delay(500)
        }
    }
    // Runs once, when PrivolinNativeApp first composes.
    LaunchedEffect(Unit) { s.sync() }
    val toast = s.toastMsg.value
    // Keyed on the toast itself, so a new message restarts the 3.5 s timer. Setting an equal pair
    // again does not change the state, so the running timer continues.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(3500)
            s.toastMsg.value = null
        }
    }
    // When both are enabled, the handler registered later (closing the full player) receives back
    // first; navigating back happens only once the player is closed.
    BackHandler(enabled = s.navIndex.value > 0) { s.goBack() }
    BackHandler(enabled = s.showFullPlayer.value) { s.showFullPlayer.value = false }

    Box(Modifier.fillMaxSize().background(bgScreen)) {
        Scaffold(
            containerColor = bgScreen,
            topBar = { TopBar(s) },
            bottomBar = {
                Column {
                    // The mini player takes space only while a track is loaded.
                    if (s.currentTrack.value != null) MiniPlayer(s)
                    // The factory runs once, so one banner view is created and loadAd is called a
                    // single time. PrivolinBannerAdListener is given isAdLoaded, and the view
                    // stays at zero size until that state turns true.
                    AndroidView(
                        factory = { ctx ->
                            AdiveryBannerAdView(ctx).apply {
                                setPlacementId(PrivolinAdManager.BANNER_PLACEMENT_ID)
                                setBannerAdListener(PrivolinBannerAdListener(s.isAdLoaded))
                                loadAd()
                            }
                        },
                        modifier = if (s.isAdLoaded.value) Modifier.fillMaxWidth() else Modifier.size(0.dp)
                    )
                    BottomBar(s)
                }
            }
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                // Any page name not listed, "home" included, shows HomePage. "profile" shows the
                // auth form while signed out, without changing currentPage.
                when (s.currentPage.value) {
                    "search" -> SearchPage(s)
                    "song_detail" -> SongDetailPage(s)
                    "playlists" -> LibraryPage(s)
                    "playlist_detail" -> PlaylistDetailPage(s)
                    "auth" -> AuthPage(s)
                    "profile" -> if (s.user.value == null) AuthPage(s) else ProfilePage(s)
                    else -> HomePage(s)
                }
            }
        }
        // Drawn after the Scaffold inside the same Box, so sheets, the full player and the toast
        // cover the bars and the page.
        Sheets(s)
        if (s.showFullPlayer.value && s.currentTrack.value != null) FullPlayer(s)
        if (toast != null) {
            // Errors get white text on dangerRose, other messages black text on spotifyGreen,
            // placed below the top bar.
            Text(
                toast.first,
                color = if (toast.second) Color.White else Color.Black,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 64.dp, start = 16.dp, end = 16.dp)
                    .clip(RoundedCornerShape(12.dp)).background(if (toast.second) dangerRose else spotifyGreen)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
    }
}

@Composable
private fun TopBar(s: PrivolinAppState) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Shown only when there is history to go back to, the same condition the back-press
        // handler uses.
        if (s.navIndex.value > 0) {
            IconButton(onClick = { s.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowForward, "بازگشت", tint = textPrimary) }
        }
        Text("ملووین", color = spotifyGreen, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
        // While a refresh runs, the spinner replaces the refresh button, so this bar cannot start
        // a second refresh.
        if (s.isRefreshingArchive.value) {
            CircularProgressIndicator(Modifier.size(20.dp), color = spotifyGreen, strokeWidth = 2.dp)
        } else {
            IconButton(onClick = { s.scope.launchSync(s) }) { Icon(Icons.Default.Refresh, "بروزرسانی آرشیو", tint = textSecondary) }
        }
        if (s.user.value == null) {
            // Offered only while signed out; it opens the auth page through normal navigation.
            Button(onClick = { s.navigate("auth") }, content = ComposableSingletonsMainActivity.loginSignUpLabel)
        }
    }
}

/**
 * Runs in the app's main-dispatcher scope with isOnline read when the refresh starts. Unlike
 * PrivolinAppState.sync, it goes through syncArchiveAndNotify, which also receives toastMsg.
 */
private fun CoroutineScope.launchSync(s: PrivolinAppState) = launch {
    syncArchiveAndNotify(
        s.isOnline.value, s.offlineStore, s.apiClient, s.isRefreshingArchive, s.likedStore, s.user, s.offlineSongs,
        s.featuredSongs, s.allArchiveSongs, s.exploreSongs, s.playlists, s.activePlaylistSongs, s.currentPlaylistDetails,
        s.allStyles, s.currentPage, s.searchKeyword, s.selectedStyle, s.trackMin, s.trackMax, s.currentViewSong,
        s.currentTrack, s.toastMsg
    )
}

@Composable
private fun BottomBar(s: PrivolinAppState) {
    NavigationBar(containerColor = Color(0xFF0B0B0D)) {
        val tabs = listOf(
            "home" to ComposableSingletonsMainActivity.homeIcon,
            "search" to ComposableSingletonsMainActivity.searchIcon,
            "playlists" to ComposableSingletonsMainActivity.libraryIcon,
            "profile" to ComposableSingletonsMainActivity.profileIcon
        )
        // A tab is selected when currentPage matches its name. Tapping the tab already shown still
        // navigates, appending another history entry for the same page.
        for ((page, icon) in tabs) {
            NavigationBarItem(selected = s.currentPage.value == page, onClick = { s.navigate(page) }, icon = icon)
        }
    }
}

/**
 * A bottom sheet drawn over the screen; a tap on the dimmed area dismisses it.
 */
@Composable
fun Sheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The dimmed backdrop fills the screen and calls onDismiss on any tap outside the sheet.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The empty clickable with no indication consumes taps on the sheet itself, so they never
        // reach the backdrop's dismiss. The sheet's height is capped at 560 dp.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 560.dp)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)).background(Color(0xFF1A1A1D))
                .clickable(remember { MutableInteractionSource() }, null) {}
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}
