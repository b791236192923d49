package ir.privolin.app

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Turns a lazy-list index into its item's key; out-of-range indexes throw.
     * Index must lie within items; the key function never receives null-returning contract.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
