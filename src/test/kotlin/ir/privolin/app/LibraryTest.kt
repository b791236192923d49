/*
 * Drives the library screen through the Compose UI under Robolectric, then checks each outcome
 * against the server through the API client or against the offline store, not only against the
 * screen. The playlist tests sign in first and navigate by content descriptions. They then read
 * playlists back with runBlocking calls on the client held by PrivolinPlayerManager. The offline
 * tests cut the network in three steps: they close stub, clear the active network info, and report
 * the network as lost to every registered callback.
 */
package ir.privolin.app

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class LibraryTest : AppTestBase() {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Read from the player manager on each access and asserted non-null, so it can only be used
     * once the app under test has created the client.
     */
    private val client get() = PrivolinPlayerManager.apiClient!!

    /**
     * Waiting for the welcome text, matched as a substring, makes sure sign-in has finished before
     * the library tab opens; otherwise the tab could still show the signed-out offer checked in
     * the last test.
     */
    private fun openLibrarySignedIn() {
        signIn()
        waitText("خوش آمدید", substring = true)
        clickDescription("کتابخانه")
    }

    /**
     * The playlist row is matched as a substring because its label carries a song count, e.g. "شب
     * (1)". Waiting for the sheet's new-playlist entry to disappear makes sure the sheet has
     * closed before the next step.
     */
    private fun addToPlaylist(songTitle: String, playlistRow: String) {
        clickDescription("خانه")
        click(songTitle)
        click("افزودن به پلی‌لیست")
        click(playlistRow, substring = true)
        waitText("اضافه شد", substring = true)
        waitGone("+ پلی‌لیست جدید")
    }

    @Test
    fun playlistsAreCreatedInlineAndFromTheSheetAndFilled() {
        openLibrarySignedIn()
        type("نام پلی‌لیست جدید", "سفر")
        click("+ ساخت لیست")
        waitText("سفر")
        clickDescription("خانه")
        click("Caravan")
        click("افزودن به پلی‌لیست")
        click("+ پلی‌لیست جدید")
        type("نام پلی‌لیست", "شب")
        click("ایجاد")
        // A freshly created playlist is listed with a count of 0; tapping it adds Caravan, so the
        // next add finds the row as "شب (1)".
        click("شب (0)")
        waitGone("+ پلی‌لیست جدید")
        addToPlaylist("شور", "شب (1)")
        // single fails if the server holds zero playlists or more than one with this name. The
        // song list must come back in the order the songs were added.
        val night = runBlocking { client.fetchPlaylists() }.single { it.name == "شب" }
        assertEquals(listOf("Caravan", "شور"), runBlocking { client.fetchPlaylistSongs(night.id) }.map { it.title })
        assertTrue(runBlocking { client.fetchPlaylists() }.any { it.name == "سفر" })
    }

    @Test
    fun aPlaylistOpensRankedPlaysRemovesASongAndIsDeleted() {
        // Titles of songs 5 and 12, which the opened playlist is expected to hold in that order.
        // The rank labels 1 and 2 are checked as plain texts.
        val (first, second) = listOf(serverSong(5), serverSong(12)).map { it.getString("title") }
        openLibrarySignedIn()
        click("برای رانندگی")
        waitText(second)
        text("1")
        text("2")
        // The recorded plays are compared against song ids as strings, so "5" at index 0 shows the
        // list starts from its first row.
        val plays = recordPlays()
        click("پخش لیست")
        drive { plays.isNotEmpty() }
        assertEquals("5", plays[0])
        // Index 1 picks the second remove button, the row of song 12. The server is then asked
        // directly whether playlist 1 still holds only the first title.
        clickDescription("حذف از لیست", 1)
        waitGone(second)
        assertEquals(listOf(first), runBlocking { client.fetchPlaylistSongs(1) }.map { it.title })
        // Deleting needs a confirmation. Afterwards the cloud-playlists heading stays, the deleted
        // row is gone and the server has no playlists left.
        clickDescription("حذف پلی‌لیست")
        click("حذف")
        waitText("پلی‌لیست‌های ابری")
        waitGone("برای رانندگی")
        assertTrue(runBlocking { client.fetchPlaylists() }.isEmpty())
    }

    @Test
    fun aPlayedSongStaysOfflineAndPlaysWithTheNetworkOff() {
        // Song 1 has to be played while the server is up so that it gets cached; two starts are
        // awaited before the server goes away.
        val title = serverSong(1).getString("title")
        waitText(title)
        val plays = recordPlays()
        click("پخش برترین‌ها")
        drive { plays.size >= 2 }
        // Closing the server, clearing the active network info and calling onLost on each callback
        // together make the app see no network, whether it asks the manager or listens for
        // callbacks.
        stub.close()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        clickDescription("کتابخانه")
        waitText(title)
        // Only starts after this point count, so an earlier play of song 1 cannot satisfy the
        // check. The play button is found inside the row carrying the title.
        val before = plays.size
        rule.onNode(hasContentDescription("پخش") and hasAnyAncestor(hasText(title))).performClick()
        // it plays from the cache: the server is gone
        drive { "1" in plays.drop(before) }
    }

    @Test
    fun offlineSongsAreRemovedOneOrAllAfterConfirming() {
        // Songs are written straight into the store; the archive refresh button then makes the
        // screen reload them.
        val store = OfflineMetadataStore(context)
        listOf(2, 4, 6).forEach { store.markSongAsCached(Song.fromJson(serverSong(it))) }
        clickDescription("بروزرسانی آرشیو")
        clickDescription("کتابخانه")
        val removed = serverSong(4).getString("title")
        waitText(removed)
        clickDescription("حذف از پخش آفلاین", 1)
        click("حذف")
        waitGone(removed)
        // The store lists newest first: 2, 4 and 6 were added in that order, so the list reads 6,
        // 4, 2. Index 1 is therefore song 4, and 6, 2 remain.
        assertEquals(listOf(6, 2), store.getOfflineSongs().map { it.id })
        clickDescription("حذف همه آهنگ‌های آفلاین")
        click("حذف همه")
        waitText("هنوز آهنگی در حافظه آفلاین وجود ندارد", substring = true)
        assertTrue(store.getOfflineSongs().isEmpty())
    }

    @Test
    fun signedOutTheLibraryOffersSignIn() {
        clickDescription("کتابخانه")
        click("ورود / عضویت رایگان")
        waitText("ورود به ملووین")
        assertTrue(rule.onAllNodesWithText("پلی‌لیست‌های ابری").fetchSemanticsNodes().isEmpty())
    }
}
