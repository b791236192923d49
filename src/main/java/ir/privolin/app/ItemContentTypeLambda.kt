package ir.privolin.app

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Turns an index into its item's content type; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
