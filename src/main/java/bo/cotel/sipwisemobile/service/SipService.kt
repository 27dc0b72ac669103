/*
 * A foreground service that keeps SIP registered while it runs. onCreate adds a phone-state
 * listener to LinphoneManager, which shows the incoming-call notification on RINGING and dismisses
 * it on CONNECTED, ENDED or ERROR. It then goes foreground, initializes Linphone, registers from
 * ConfigStorage, starts NetworkMonitor and launches a loop that registers again every 30 seconds.
 * onStartCommand registers again and asks to be restarted if killed. onDestroy cancels the loop,
 * removes the listener, stops the monitor and cancels the scope.
 */
package bo.cotel.sipwisemobile.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import bo.cotel.sipwisemobile.MainActivity
import bo.cotel.sipwisemobile.R
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.model.PhoneState
import bo.cotel.sipwisemobile.network.NetworkMonitor
import bo.cotel.sipwisemobile.notification.IncomingCallNotification
import bo.cotel.sipwisemobile.storage.ConfigStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SipService : Service() {

    /**
     * This is the parent of every coroutine in serviceScope. Because it is a SupervisorJob, one
     * failing child does not cancel the others, and cancelling it in onDestroy stops them all.
     */
    private val serviceJob = SupervisorJob()

    private val serviceScope =
        CoroutineScope(
            Dispatchers.Main + serviceJob
        )

    /**
     * Assigned inside a try in onCreate. If construction throws, the property stays uninitialized,
     * and the stop() call in onDestroy then throws into the catch there, which logs it.
     */
    private lateinit var networkMonitor: NetworkMonitor

    /**
     * Kept so startRecoveryLoop can cancel an earlier loop and onDestroy can stop the current one.
     */
    private var recoveryJob: Job? = null

    private var lastPhoneState: PhoneState = PhoneState.IDLE

    /**
     * Stored as a field so the same lambda instance can be passed to removePhoneStateListener in
     * onDestroy.
     */
    private lateinit var phoneStateListener: (PhoneState) -> Unit

    companion object {
        private const val TAG = "SIP_SERVICE"
        /**
         * Shared by createNotificationChannel and createNotification; the channel must exist
         * before startForeground posts a notification on it.
         */
        const val CHANNEL_ID = "sip_service"
        const val NOTIFICATION_ID = 1001

        /**
         * Milliseconds between registration attempts: 30000 ms is 30 seconds.
         */
        private const val RECOVERY_INTERVAL = 30000L
    }

    override fun onCreate() {

        super.onCreate()

        Log.i(TAG, "================================")
        Log.i(TAG, "SipService.onCreate()")
        Log.i(TAG, "Servicio SIP iniciado")
        Log.i(TAG, "================================")

        phoneStateListener = { state ->

            lastPhoneState = state
            Log.i("PHONE_STATE", "Estado recibido: $state")
            when (state) {
                PhoneState.RINGING -> {
                    Log.i("PHONE_STATE", "Llamada entrante. Mostrando notificación Full Screen.")
                    // LinphoneManager.currentNumber is read at the moment the RINGING state
                    // arrives.
                    IncomingCallNotification.show(
                        this,
                        LinphoneManager.currentNumber
                    )
                }
                PhoneState.CONNECTED,
                PhoneState.ENDED,
                PhoneState.ERROR -> {
                    Log.i("PHONE_STATE", "Finalizando notificación de llamada.")
                    IncomingCallNotification.dismiss(this)
                }

                else -> {}
            }
        }
        // Removed in onDestroy so LinphoneManager does not keep the destroyed service.
        LinphoneManager.addPhoneStateListener(phoneStateListener)

        // The channel is created before startForeground because the notification refers to
        // CHANNEL_ID.
        createNotificationChannel()

        startForeground(
            NOTIFICATION_ID,
            createNotification()
        )

        Log.i(TAG, "startForeground() ejecutado correctamente")

        // A Linphone setup failure is only logged, so the service stays in the foreground and
        // registerSip below is still attempted.
        try {

            LinphoneManager.initialize(this)

            Log.i(TAG, "LinphoneManager.initialize() OK")

        } catch (e: Exception) {

            Log.e(TAG, "Error inicializando Linphone", e)
        }

        registerSip()

        try {

            networkMonitor =
                NetworkMonitor(this)

            networkMonitor.start()

            Log.i(TAG, "NetworkMonitor iniciado")

        } catch (e: Exception) {

            Log.e(TAG, "Error iniciando NetworkMonitor", e)
        }

        // Started last, after the first registration, so its first attempt comes one interval
        // later.
        startRecoveryLoop()
    }


    private fun registerSip() {

        try {

            val config = ConfigStorage(this)

            // Without saved configuration nothing is registered. The loop and onStartCommand call
            // this again, so registration starts once a configuration exists.
            if (!config.existeConfiguracion()) {

                Log.w(
                    TAG,
                    "No existe configuración SIP guardada"
                )

                return
            }

            Log.i(
                TAG,
                "Configuración SIP encontrada"
            )

            Log.i(
                TAG,
                "Usuario: ${config.usuario()}"
            )

            Log.i(
                TAG,
                "Dominio: ${config.dominio()}"
            )

            Log.i(
                TAG,
                "Proxy: ${config.proxy()}"
            )

            Log.i(
                TAG,
                "Puerto: ${config.puerto()}"
            )

            Log.i(
                TAG,
                "Transporte: ${config.transporte()}"
            )

            // The password is passed here but left out of the log lines above.
            LinphoneManager.register(

                config.usuario(),

                config.password(),

                config.dominio(),

                config.proxy(),

                config.puerto(),

                config.transporte()
            )

            Log.i(
                TAG,
                "Solicitud de registro SIP enviada"
            )

        } catch (e: Exception) {

            Log.e(
                TAG,
                "Error registrando SIP",
                e
            )
        }
    }


    // Periodically re-sends the SIP registration while the service is alive.
    private fun startRecoveryLoop() {

        // Cancelling any earlier loop first means repeated calls never leave two loops running.
        recoveryJob?.cancel()

        recoveryJob =

            serviceScope.launch {

                Log.i(
                    TAG,
                    "Recovery loop iniciado"
                )

                // isActive turns false once recoveryJob or serviceJob is cancelled.
                while (isActive) {

                    // delay sits inside this try, so the CancellationException it throws on cancel
                    // is caught and logged. The loop then rechecks isActive, finds it false and
                    // exits.
                    try {

                        // The wait comes first because onCreate has already registered once.
                        delay(
                            RECOVERY_INTERVAL
                        )

                        Log.d(
                            TAG,
                            "Comprobación de recuperación SIP"
                        )

                        // This runs on the main thread, where the Core reports its states.
                        registerSip()

                    } catch (e: Exception) {

                        Log.e(
                            TAG,
                            "Error en recovery loop",
                            e
                        )
                    }
                }
            }
    }


    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {

        Log.i(
            TAG,
            "onStartCommand() - servicio nuevamente activo"
        )

        try {

            registerSip()

        } catch (e: Exception) {

            Log.e(
                TAG,
                "Error recuperando SIP en onStartCommand()",
                e
            )
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // then null, which this method does not read.
        return START_STICKY
    }

    override fun onDestroy() {

        Log.w(TAG, "================================")
        Log.w(TAG, "SipService.onDestroy()")
        Log.w(TAG, "El servicio fue destruido")
        Log.w(TAG, "================================")

        // The loop is stopped before the listener and monitor are torn down, so no registration
        // runs during teardown.
        recoveryJob?.cancel()

        recoveryJob = null

        LinphoneManager.removePhoneStateListener(phoneStateListener)

        try {

            networkMonitor.stop()

        } catch (e: Exception) {

            Log.e(
                TAG,
                "Error deteniendo NetworkMonitor",
                e
            )
        }

        // Cancelled after recoveryJob, which is its child. This also stops any other coroutine
        // launched in serviceScope.
        serviceJob.cancel()

        super.onDestroy()
    }

    /**
     * The service is started, not bound; returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotification():
            Notification {

        val openAppIntent =

            Intent(
                this,
                MainActivity::class.java
            ).apply {

                // NEW_TASK allows starting from a service context. CLEAR_TOP with SINGLE_TOP
                // reuses an existing MainActivity instead of stacking a new one.
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or

                            Intent.FLAG_ACTIVITY_CLEAR_TOP or

                            Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent. FLAG_IMMUTABLE stops receivers from changing it.
        val pendingIntent =

            PendingIntent.getActivity(

                this,

                0,

                openAppIntent,

                PendingIntent.FLAG_UPDATE_CURRENT or

                        PendingIntent.FLAG_IMMUTABLE
            )

        // Ongoing and not auto-cancelled, so a swipe or a tap does not remove the foreground
        // notice.
        return NotificationCompat.Builder(

                this,

                CHANNEL_ID
            )

                .setSmallIcon(
                    R.mipmap.ic_launcher
                )

                .setContentTitle(
                    getString(
                        R.string.app_name
                    )
                )

                .setContentText(
                    "Servicio SIP activo"
                )

                .setOngoing(
                    true
                )

                .setContentIntent(
                    pendingIntent
                )

                .setAutoCancel(
                    false
                )

                .build()
    }

    /**
     * IMPORTANCE_LOW shows the notice without sound. Creating a channel that already exists with
     * this ID does not reset the user's settings for it.
     */
    private fun createNotificationChannel() {

        val channel =

            NotificationChannel(

                CHANNEL_ID,

                "Servicio SIP",

                NotificationManager.IMPORTANCE_LOW
            )

        val manager =

            getSystemService(
                NotificationManager::class.java
            )

        manager.createNotificationChannel(
            channel
        )
    }
}
