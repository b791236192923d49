package ir.privolin.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.Player
import androidx.media3.datasource.cache.SimpleCache
import ir.privolin.stub.PrivolinApiStub
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts MainActivity, as the launcher does, against a fresh API stub. The player manager is a
 * process-wide object, so each test starts and ends with it released.
 * The screen is tall, so that lists show most of their rows without scrolling.
 */
@Config(qualifiers = "w400dp-h2400dp")
abstract class AppTestBase {
    val stub = PrivolinApiStub().also {
        System.setProperty("privolin.api", it.baseUrl)
        System.setProperty("privolin.avatars", it.origin)
        releasePlayerManager()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Released while this test's application still runs: a release after it would stop halfway. */
    @After
    fun tearDown() {
        releasePlayerManager()
        stub.close()
    }

    private fun releasePlayerManager() {
        PrivolinPlayerManager.mediaSession?.release()
        PrivolinPlayerManager.exoPlayer?.release()
        PrivolinPlayerManager.mediaSession = null
        PrivolinPlayerManager.exoPlayer = null
        PrivolinPlayerManager.apiClient = null
        PrivolinPlayerManager::class.java.getDeclaredField("simpleCache").apply {
            isAccessible = true
            runCatching { (get(null) as SimpleCache?)?.release() } // one made by a test without an activity
            set(null, null)
        }
    }

    val player get() = PrivolinPlayerManager.exoPlayer!!

    /** The ids of the songs the player starts playing from now on, in order. */
    fun recordPlays(): List<String> {
        val ids = mutableListOf<String>()
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying && ids.lastOrNull() != player.currentMediaItem?.mediaId) ids += player.currentMediaItem!!.mediaId
            }
        })
        return ids
    }

    /** Songs as the server serves them. */
    fun serverSongs(query: String = "mode=all"): List<JSONObject> =
        JSONArray(URL("${stub.baseUrl}?action=get_songs&$query").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun serverSong(id: Int) = JSONObject(URL("${stub.baseUrl}?action=get_song_detail&id=$id").readText())

    /** Advances the main looper in small steps while real time passes, as ExoPlayer needs under Robolectric. */
    fun drive(timeoutMs: Long = 30_000, until: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!until()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        rule.waitForIdle()
    }

    /** Waits for the condition; on a timeout prints the texts on screen. */
    fun waitFor(condition: () -> Boolean) = try {
        rule.waitUntil(30_000, condition)
    } catch (e: Throwable) {
        fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
        println("on screen: " + rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) })
        throw e
    }

    fun waitText(text: String, substring: Boolean = false) = waitFor { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitText(text, substring)
        return rule.onAllNodesWithText(text, substring)[0]
    }

    fun click(text: String, substring: Boolean = false) = text(text, substring).performClick()

    fun clickDescription(description: String, index: Int = 0) {
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size > index }
        rule.onAllNodesWithContentDescription(description)[index].performClick()
    }

    fun type(label: String, value: String) = text(label).performTextReplacement(value)

    fun signIn(identifier: String = "sara", password: String = "secret123") {
        clickDescription("پروفایل")
        type("نام کاربری یا ایمیل", identifier)
        type("رمز عبور", password)
        click("ورود به ملووین")
    }
}
