package bo.cotel.sipwisemobile.ui.history

class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type. The index must be within items, or items[index]
     * throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
