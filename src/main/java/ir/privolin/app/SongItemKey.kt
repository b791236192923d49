/*
 * Turns a per-song key function into an index lookup.
 */
package ir.privolin.app

class SongItemKey(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
