package ir.privolin.app

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Turns a lazy-list index into its item's key; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
