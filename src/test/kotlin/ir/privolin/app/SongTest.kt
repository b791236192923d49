/*
 * Tests Song parsing and matching, and the Persian normalization that StyleCatalog lookups and
 * search rely on.
 */
package ir.privolin.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SongTest {
    @Test
    fun normalizationFoldsArabicLettersJoinersAndDashes() {
        // Trimmed, Arabic kaf and yeh folded to their Persian forms, and the zero-width non-joiner
        // turned into a space.
        assertEquals("کی پاپ", normalizePersianSearch("  كي\u200cپاپ "))
        // A dash becomes a space as well.
        assertEquals("لو فای", normalizePersianSearch("لو-فای"))
        assertEquals(StyleCatalog.getById(12), StyleCatalog.getByName("كي پاپ"))
        // Lookup by name also normalizes, so the dashed and spaced forms reach the same style. A
        // blank name gives null.
        assertEquals(18, StyleCatalog.getByName("لو فای")?.id)
        assertEquals(null, StyleCatalog.getByName("  "))
    }

    @Test
    fun styleResolutionPrefersKnownIdThenName() {
        // A style_num of 0 is resolved by name. An unknown id such as 500 with no name is kept as
        // is, and a known id (7) wins over the name.
        assertEquals(3, StyleCatalog.resolveStyleNum(0, "رپ"))
        assertEquals(500, StyleCatalog.resolveStyleNum(500, ""))
        assertEquals(7, StyleCatalog.resolveStyleNum(7, "رپ"))
        // A known id gives the catalog's own name whatever name is passed. An unknown id with no
        // name falls back to "پاپ".
        assertEquals("راک", StyleCatalog.resolveStyleName(7, "هرچه"))
        assertEquals("پاپ", StyleCatalog.resolveStyleName(500, ""))
    }

    @Test
    fun fromJsonReadsIdFlexibleBooleansAndLikeFloor() {
        // style_num 0 is resolved through the style name to 3, the string "1" counts as liked, and
        // like_count 0 on this liked song reads as 1.
        val song = Song.fromJson(JSONObject("""{"id":42,"title":"T","style_num":0,"style":"رپ","is_liked":"1","like_count":0}"""))
        assertEquals(42, song.id)
        assertEquals(3, song.styleNum)
        assertTrue(song.isLiked)
        assertEquals(1, song.likeCount)
        assertTrue(song.streamUrl.endsWith("id=42"))
        // A like can come from liked, is_liked or user_liked. Here 0 and null read as false, and
        // the string "true" as true.
        assertFalse(Song.fromJson(JSONObject("""{"id":1,"liked":0,"is_liked":null}""")).isLiked)
        assertTrue(Song.fromJson(JSONObject("""{"id":1,"user_liked":"true"}""")).isLiked)
        assertEquals(42, Song.fromJson(song.toJson()).id)
    }

    @Test
    fun searchQueryNeedsEveryTokenAfterFolding() {
        val song = Song.fromJson(JSONObject("""{"id":5,"title":"باران","singer":"علي","album":"Rain-Days","track_number":"7"}"""))
        // Every query token must match after folding. The Persian yeh in علی matches the Arabic
        // one in the singer, "rain days" matches "Rain-Days" despite case and dash, and a blank
        // query matches everything.
        assertTrue(song.matchesSearchQuery("علی باران"))
        assertTrue(song.matchesSearchQuery("rain days"))
        assertFalse(song.matchesSearchQuery("علی برف"))
        assertTrue(song.matchesSearchQuery(" "))
        // A song with no style fields matches style 1 and not style 3.
        assertTrue(song.matchesStyle(MusicStyle(1, "پاپ")))
        assertFalse(song.matchesStyle(MusicStyle(3, "رپ")))
    }
}
