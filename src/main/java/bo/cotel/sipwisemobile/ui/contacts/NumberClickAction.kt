/*
 * A no-argument click handler bound to one contact: each call passes that contact's numero to
 * onNumberClick.
 */
package bo.cotel.sipwisemobile.ui.contacts

import bo.cotel.sipwisemobile.entity.ContactEntity

internal class NumberClickAction(
    private val onNumberClick: (String) -> Unit,
    private val contact: ContactEntity
) : () -> Unit {
    override fun invoke() {
                                    onNumberClick(contact.numero)
                                }
}
