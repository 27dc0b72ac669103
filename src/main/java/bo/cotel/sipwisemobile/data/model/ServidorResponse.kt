package bo.cotel.sipwisemobile.data.model

/**
 * ServidorResponse.kt
 *
 * Data Transfer Object (DTO) con la información del servidor SIP:
 * nombre, dominio, proxy, puertos por transporte y transportes disponibles.
 */
data class ServidorResponse(
    val id: Int,
    val nombre: String,
    val dominio: String,
    val proxy: String,
    val puerto_udp: Int,
    val puerto_tcp: Int,
    val puerto_tls: Int,
    val transportes: String
)
