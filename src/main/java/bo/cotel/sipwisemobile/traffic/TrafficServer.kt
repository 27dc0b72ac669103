package bo.cotel.sipwisemobile.traffic

object TrafficServer {
    fun getStreamUrl(host: String, username: String, password: String, streamId: Int): String {
        val cleanHost = host.trimEnd('/')
        return "$cleanHost/live/$username/$password/$streamId"
    }
}
