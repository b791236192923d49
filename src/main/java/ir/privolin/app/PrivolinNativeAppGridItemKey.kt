/*
 * Maps a grid index to a key by applying key to that song.
 */
package ir.privolin.app

class PrivolinNativeAppGridItemKey(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
