/*
 * Key function that maps every item, including null, to null.
 */
package bo.cotel.sipwisemobile.ui.history

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
