/*
 * Adapts a per-item content-type lambda to a lookup by index over items.
 */
package ir.privolin.app

class PrivolinItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
