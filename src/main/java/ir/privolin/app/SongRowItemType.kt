package ir.privolin.app

// Every row of the playlist detail list shares one content type.
class SongRowItemType(private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Throws ClassCastException when the row is not a Song; the cast value is discarded.
    items[index] as Song
    return "pl_detail_song_row"
  }
}
