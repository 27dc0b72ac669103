package bo.cotel.sipwisemobile.data.model

/**
 * SipConfig.kt
 *
 * Configuración SIP con los datos del usuario y el servidor.
 *
 * - Contiene las credenciales del usuario (`user`, `password`)
 * - Incluye información de red del servidor (`domain`, `proxy`, `port`)
 * - Define el tipo de transporte (`transport`)
 */
data class SipConfig(
    val user: String,        // Usuario SIP
    val password: String,    // Contraseña SIP
    val domain: String,      // Dominio SIP
    val proxy: String,       // Proxy SIP
    val port: Int,           // Puerto del servidor
    val transport: String    // Tipo de transporte
)
