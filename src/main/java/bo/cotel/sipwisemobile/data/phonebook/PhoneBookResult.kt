/*
 * Wraps one query's contacts with the page number and paging flags.
 */
package bo.cotel.sipwisemobile.data.phonebook

data class PhoneBookResult(
    val contacts: List<Contact>,
    val totalResults: Int,
    val currentPage: Int,
    val pageSize: Int,
    val hasMore: Boolean
)
