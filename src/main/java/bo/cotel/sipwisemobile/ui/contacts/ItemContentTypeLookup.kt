/*
 * Turns a per-contact content-type function into one that takes a position, by calling contentType
 * on items[index]. An index outside items throws IndexOutOfBoundsException.
 */
package bo.cotel.sipwisemobile.ui.contacts

import bo.cotel.sipwisemobile.entity.ContactEntity

internal class ItemContentTypeLookup(
    private val contentType: (ContactEntity) -> Any?,
    private val items: List<ContactEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(
            items[index]
        )
    }
}
