/*
 * Maps a position to the key that key returns for items[index]. An out-of-range index makes
 * List.get throw.
 */
package bo.cotel.sipwisemobile.ui.contacts

import bo.cotel.sipwisemobile.entity.ContactEntity

internal class ItemKeyLookup(
    private val key: (ContactEntity) -> Any,
    private val items: List<ContactEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(
            items[index]
        )
    }
}
