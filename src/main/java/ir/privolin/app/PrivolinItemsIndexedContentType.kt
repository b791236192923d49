package ir.privolin.app

class PrivolinItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read so an invalid index fails; no content type is used.
        items[index]
        // Null puts every item in one content-type group, so compositions can be reused across any
        // items.
        return null
    }
}
