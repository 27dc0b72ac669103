/*
 * Outcomes of a phone book sync, one per exit path.
 */
package bo.cotel.sipwisemobile.service

enum class PhoneBookSyncResult {
    UPDATED,
    ALREADY_UP_TO_DATE,
    SERVER_UNAVAILABLE,
    DOWNLOAD_ERROR
}
