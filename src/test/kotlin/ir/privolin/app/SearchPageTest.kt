/*
 * Tests the search page through the UI against stub. The titles on screen are compared with what
 * the server returns for the same filters, and the pager is checked after the filters are cleared.
 * Offline search is checked against the offline store after the network is cut. A result row's
 * song page and its share intent are checked last.
 */
package ir.privolin.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class SearchPageTest : AppTestBase() {
    /**
     * True when at least one node currently shows exactly this text.
     */
    private fun shown(title: String) = rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()

    private fun openSearch(keyword: String) {
        clickDescription("جستجو")
        type("نام آهنگ، خواننده یا آلبوم", keyword)
    }

    @Test
    fun keywordStyleAndTrackRangeShowExactlyTheMatchesAndPage() {
        val all = serverSongs()
        openSearch("رضا")
        click("همه سبک‌ها")
        click("رپ")
        type("از قطعه", "2")
        type("تا قطعه", "6")
        click("اعمال فیلتر")
        // Asks the server for the same filters directly, with the keyword URL-encoded. Exactly two
        // songs must match.
        val expected = serverSongs("mode=all&search=%D8%B1%D8%B6%D8%A7&style_num=3&track_min=2&track_max=6").map { it.getString("title") }
        assertEquals(2, expected.size)
        expected.forEach { waitText(it) }
        // Every catalog title now on screen must be in the expected set and none may be missing,
        // so no stray rows remain visible.
        waitFor { all.map { it.getString("title") }.filter { shown(it) }.sorted() == expected.sorted() }

        clickDescription("پاک کردن فیلترها")
        waitText("صفحه 1 از 3")
        click("بعدی")
        waitText("صفحه 2 از 3")
        // After the filters are cleared, the pager shows three pages. The second page must contain
        // the style-3 song with the lowest track number.
        waitText(all.filter { it.getInt("style_num") == 3 }.minBy { it.getString("track_number").toInt() }.getString("title"))
    }

    @Test
    fun offlineSearchLooksOnlyAtTheOfflineSongs() {
        // All style-3 titles in server order. Only rap[1] is played below, so only it should be
        // cached.
        val rap = serverSongs("mode=all&style_num=3").map { it.getString("title") }
        openSearch("")
        click("همه سبک‌ها")
        click("رپ")
        waitText(rap[1])
        clickDescription("پخش", 1)
        drive { player.isPlaying }
        // The same three-step network cut as in the library test.
        stub.close()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        waitText("جستجو در آهنگ‌های آفلاین")
        click("اعمال فیلتر")
        // Both sides filter rap, so their order matches. The titles shown must be exactly the rap
        // songs in the offline store.
        waitFor {
            val cached = OfflineMetadataStore(context).getOfflineSongs().map { it.title }
            rap.filter { shown(it) } == rap.filter { it in cached }
        }
        assertTrue(shown(rap[1]) && !shown(rap[0]))
    }

    @Test
    fun aRowOpensTheSongPageWithItsData() {
        // The third server song. Its singer is the search keyword.
        val song = serverSongs()[2]
        openSearch(song.getString("singer"))
        click(song.getString("title"))
        waitText("آلبوم: ${song.getString("album")}")
        // The page shows the singer, or the musician when the singer is empty, and the trimmed
        // text.
        text(song.getString("singer").ifEmpty { song.getString("musician") })
        text(song.getString("text").trim())
        clickDescription("اشتراک‌گذاری")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, whose text starts with the title followed by " - ".
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("${song.getString("title")} - "))
    }
}
