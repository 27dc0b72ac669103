package bo.cotel.sipwisemobile.data.model

// Estado del equipo devuelto por el servidor.
data class DeviceResponse(
    val activo: Boolean = true
)
