/*
 * Adapts an (index, item) key lambda to a lookup by index alone.
 */
package ir.privolin.app

class PrivolinItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
