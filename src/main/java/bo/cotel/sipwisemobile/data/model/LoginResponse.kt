/*
 * Reply to login and sync: estado is the only non-nullable field, and the SIP credentials, server,
 * features, content and device parts are optional.
 */
package bo.cotel.sipwisemobile.data.model

data class LoginResponse(
    val estado: String,
    val telefono: String? = null,
    val display_name: String? = null,
    val usuario_sip: String? = null,
    val password_sip: String? = null,
    val servidor: ServidorResponse? = null,
    val features: FeaturesResponse? = null,
    val content: ContentResponse? = null,
    val device: DeviceResponse? = null
)
