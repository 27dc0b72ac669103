/*
 * Two feature flags, trafico_vial and ott, both declared false by default.
 */
package bo.cotel.sipwisemobile.data.model

data class FeaturesResponse(
    val trafico_vial: Boolean = false,
    val ott: Boolean = false
)
