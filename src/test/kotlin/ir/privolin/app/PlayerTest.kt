/*
 * Tests playback end to end. Songs are found through the search page and played by the app's
 * player, then the test reads back the requests seen by stub, the offline store, the started
 * service and the player state. recordPlays collects the media ids of songs as they start, and the
 * drive and waitFor conditions are awaited before each assertion. The last two tests use a song
 * whose stream link cannot be read. They check the recovery through get_song_detail and, when the
 * refreshed link fails too, the error toast.
 */
package ir.privolin.app

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.datasource.FileDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTestBase() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Search for songs 14 and 16 (رضا, rap, tracks 2 to 6) and play the first row. */
    private fun playFromSearch(): List<String> {
        clickDescription("جستجو")
        type("نام آهنگ، خواننده یا آلبوم", "رضا")
        type("از قطعه", "2")
        type("تا قطعه", "6")
        click("همه سبک‌ها")
        click("رپ")
        waitText(serverSong(16).getString("title"))
        val plays = recordPlays()
        // Index 0 is the first result row. With the filters above that is song 14, and the queue
        // then moves on to 16.
        clickDescription("پخش", 0)
        return plays
    }

    @Test
    fun playingStreamsByRangesCachesCountsAndStartsTheService() {
        // The play count is read before playing, so the test can wait for exactly one more play
        // recorded by the server.
        val before = serverSong(14).getInt("play_count")
        val plays = playFromSearch()
        drive { plays.isNotEmpty() }
        assertEquals("14", plays[0])
        // The first stream request asks only for bytes 0-524287, the same first 524288-byte chunk
        // the chunked data source test expects.
        assertTrue(stub.requests.contains("GET stream id=14 Range=bytes=0-524287"))
        assertTrue(OfflineMetadataStore(app).getOfflineSongs().any { it.id == 14 })
        waitFor { serverSong(14).getInt("play_count") == before + 1 }
        // Playback must have started the playback service. A service created afterwards must
        // publish the manager's media session.
        assertEquals(PrivolinPlaybackService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val service = Robolectric.buildService(PrivolinPlaybackService::class.java).create()
        assertTrue(service.get().sessions.contains(PrivolinPlayerManager.mediaSession))
        service.destroy()
    }

    @Test
    fun theEndOfAListPlaysTheNextThenTheRelatedSong() {
        val plays = playFromSearch()
        // Only two songs match the search, so a third start can only come from the related song
        // the server suggests.
        drive { plays.size >= 3 }
        // 17 is the server's related song after 16: the next track of the same style
        assertEquals(listOf("14", "16", "17"), plays.take(3))
        assertTrue(OfflineMetadataStore(app).getOfflineSongs().map { it.id }.containsAll(listOf(14, 16)))
    }

    @Test
    fun repeatOneReplaysTheSong() {
        val plays = playFromSearch()
        drive { plays.isNotEmpty() }
        // The repeat button sits on the full player, which the mini player opens. Two taps are
        // expected to reach repeat-one.
        rule.onNodeWithTag("mini_player").performClick()
        clickDescription("تکرار")
        clickDescription("تکرار")
        val ended = mutableListOf<String>()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) ended += player.currentMediaItem!!.mediaId
            }
        })
        // the first end may still be the one of a song that ended before repeat-one was on
        drive { ended.size >= 3 }
        // The second and third ends must be the same media id, and the player then resumes that
        // same song.
        assertEquals(ended[1], ended[2])
        drive { player.isPlaying }
        assertEquals(ended[2], player.currentMediaItem!!.mediaId)
    }

    @Test
    fun previousReturnsToTheSongBeforeAndTheSliderSeeks() {
        val plays = playFromSearch()
        drive { plays.size >= 2 }
        rule.onNodeWithTag("mini_player").performClick()
        clickDescription("تکرار")
        clickDescription("تکرار")
        var ended = 0
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) ended++
            }
        })
        drive { ended >= 2 } // repeat-one holds the current song from here on
        // Snapshot taken before pressing previous. Previous must start the song that started just
        // before the last one, before[size - 2].
        val before = plays.toList()
        rule.onNodeWithTag("previous").performClick()
        drive { plays.size > before.size }
        assertEquals(before[before.size - 2], plays.last())
        // Playback is paused before seeking so the position stays where the slider left it.
        // Progress 1000f is expected to land at 1000 ms.
        rule.onNodeWithTag("full_play").performClick()
        drive { !player.isPlaying }
        rule.onNodeWithTag("seek").performSemanticsAction(SemanticsActions.SetProgress) { it(1000f) }
        assertEquals(1000L, player.currentPosition)
    }

    @Test
    fun aStreamErrorRecoversThroughTheSongDetail() {
        // The cached copy's stream URL points at port 1 on loopback, where the first stream
        // attempt fails. The player must then ask get_song_detail for song 5 and switch to a URL
        // under stub's base URL.
        val song = Song.fromJson(serverSong(5))
        OfflineMetadataStore(app).markSongAsCached(song.copy(streamUrl = "http://127.0.0.1:1/api.php?action=stream&id=5"))
        clickDescription("بروزرسانی آرشیو")
        clickDescription("کتابخانه")
        waitText(song.title)
        val plays = recordPlays()
        clickDescription("پخش", 0)
        drive { plays.isNotEmpty() }
        assertEquals("5", plays[0])
        assertTrue(stub.requests.contains("GET get_song_detail id=5"))
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(stub.baseUrl))
    }

    @Test
    fun aStreamThatFailsAgainAfterItsRefreshShowsAnError() {
        // a player that reads files only, so the refreshed link fails as the first one did
        val failing = ExoPlayer.Builder(app).setMediaSourceFactory(DefaultMediaSourceFactory(FileDataSource.Factory())).build()
        val song = Song.fromJson(serverSong(5))
        // Earlier detail requests for song 5 are counted first, so exactly one refresh can be
        // checked.
        val asked = stub.requests.count { it == "GET get_song_detail id=5" }
        val toast = mutableStateOf<Pair<String, Boolean>?>(null)
        // Most arguments are fresh state holders not shown on any screen. The toast holder, passed
        // last, is what the test watches.
        failing.addListener(PrivolinNativeAppPlayerListener(
            mutableStateOf(false), failing, mutableStateOf(false), mutableStateOf(0L), true, mutableStateListOf(),
            CoroutineScope(Dispatchers.Main), mutableStateOf(song), mutableStateOf(RepeatModeState.OFF), mutableStateOf(emptyList()),
            mutableStateOf(false), app, mutableStateListOf(), OfflineMetadataStore(app), mutableStateOf(emptyList()), LikedSongsStore(app),
            mutableStateOf(null), mutableStateOf(0L), PrivolinPlayerManager.apiClient!!, mutableStateOf(false), mutableStateOf(emptyList()),
            mutableStateOf(emptyList()), mutableStateOf(emptyList()), toast
        ))
        failing.setMediaItem(buildMediaItemForSong(song))
        failing.prepare()
        failing.play()
        drive { toast.value != null }
        // The toast pairs the message with true. Only one refresh is made before giving up, so the
        // detail count grows by exactly one.
        assertEquals("خطا در پخش قطعه صوتی" to true, toast.value)
        assertEquals(asked + 1, stub.requests.count { it == "GET get_song_detail id=5" })
        // This player is not owned by the app, so the test releases it itself.
        failing.release()
    }
}
