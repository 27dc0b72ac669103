/*
 * Puts the contact's number into DialerState and then calls onOpenDialer, so the dialer opens with
 * it already set.
 */
package bo.cotel.sipwisemobile.ui.phonebook

import bo.cotel.sipwisemobile.data.phonebook.Contact
import bo.cotel.sipwisemobile.state.DialerState

internal class DialContactAction(
    private val contact: Contact,
    private val onOpenDialer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        DialerState.setNumber(contact.telefono)
        onOpenDialer()
    }
}
