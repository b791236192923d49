/*
 * Tests the home page against the stub: the featured titles and style chips appear, the IranYekan
 * font is loaded, system and in-app back walk the page history, a style chip swaps the cards, and
 * the play-top button plays the featured songs in the server's order.
 */
package ir.privolin.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.text.font.FontFamily
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTestBase() {
    @Test
    fun startShowsTheServersFeaturedSongsAndStyles() {
        val featured = serverSongs("mode=featured")
        text(featured[0].getString("title")).assertIsDisplayed()
        text(featured[1].getString("title")).assertIsDisplayed()
        for (style in listOf("پاپ", "رپ", "سنتی ایرانی")) text(style).assertIsDisplayed()
        // The app must have loaded its own font family, not fallen back to the default.
        assertNotEquals(FontFamily.Default, IranYekanFontManager.fontFamily)
    }

    @Test
    fun systemBackAndTheAppsBackWalkTheHistory() {
        clickDescription("جستجو")
        waitText("جستجو در آرشیو")
        clickDescription("کتابخانه")
        waitText("آهنگ‌های آفلاین (0)")
        // System back returns from the library to search. The app's own back button then returns
        // to home.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("جستجو در آرشیو")
        clickDescription("بازگشت")
        waitText("منتخب ملووین")
    }

    @Test
    fun choosingAStyleShowsItsCards() {
        val featured = serverSongs("mode=featured").map { it.getInt("id") }
        // Featured songs are dropped because they may appear whatever style is chosen, which would
        // make the checks pass by accident.
        val rap = serverSongs("mode=all&style_num=3").filter { it.getInt("id") !in featured }
        val pop = serverSongs("mode=all&style_num=1").filter { it.getInt("id") !in featured }
        click("رپ")
        waitText(rap[0].getString("title"))
        // After choosing rap, the first non-featured pop title must leave the screen.
        waitFor { rule.onAllNodesWithText(pop[0].getString("title")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun playTheTopPlaysTheFirstFeaturedSong() {
        val featured = serverSongs("mode=featured")
        waitText(featured[0].getString("title"))
        // Recording starts before the tap, so the first play is not missed.
        val plays = recordPlays()
        click("پخش برترین‌ها")
        // drive steps the looper until a second song has started, which shows the player advanced
        // to the next item by itself.
        drive { plays.size >= 2 }
        assertEquals(featured.take(2).map { it.getInt("id").toString() }, plays.take(2))
    }
}
