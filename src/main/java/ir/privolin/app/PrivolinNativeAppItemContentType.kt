/*
 * Maps a lazy-list index to its song's content type via items.
 */
package ir.privolin.app

class PrivolinNativeAppItemContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
