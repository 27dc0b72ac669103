package bo.cotel.sipwisemobile.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import bo.cotel.sipwisemobile.linphone.LinphoneManager

/**
 * Follows the default network, so a switch between Wi-Fi and mobile data also counts as a
 * network becoming available.
 */
class NetworkMonitor(context: Context) {

    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Runs on the main thread (the handler given in start), where the Core reports its states.
        override fun onAvailable(network: Network) {
            LinphoneManager.refreshRegistration()
        }
    }

    fun start() {
        connectivityManager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
    }

    fun stop() {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}
