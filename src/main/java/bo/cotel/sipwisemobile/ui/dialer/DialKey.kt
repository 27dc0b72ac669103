package bo.cotel.sipwisemobile.ui.dialer

/** Key definition for dialer button */
internal data class DialKey(val number: String, val letters: String = "")
