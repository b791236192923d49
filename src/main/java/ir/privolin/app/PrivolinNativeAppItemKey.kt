/*
 * Gives a lazy list the key of the song at each index.
 */
package ir.privolin.app

class PrivolinNativeAppItemKey(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
