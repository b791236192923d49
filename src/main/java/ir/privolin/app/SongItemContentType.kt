/*
 * Turns a per-song content type function into an index lookup.
 */
package ir.privolin.app

class SongItemContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
