package bo.cotel.sipwisemobile.ui.history

class IndexedKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps an index to its item's key. The index must be within items, or get throws.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
