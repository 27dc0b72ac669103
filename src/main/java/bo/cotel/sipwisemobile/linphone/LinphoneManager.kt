/*
 * Wraps one Linphone Core in a process-wide singleton that registers a single SIP account, places
 * and receives calls, and exposes call and registration state to Compose. initialize must run
 * first: it builds the Core, attaches a listener and starts it, and every other Core action
 * returns without effect while core is null. The listener turns Core call events into PhoneState,
 * status text and per-call flags. When a call ends it writes one history row and may post a
 * missed-call notification. Registration failures schedule delayed refreshes on the main thread up
 * to a fixed count, and audio routing is split between AudioController and the Core's output
 * device.
 */
package bo.cotel.sipwisemobile.linphone

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import bo.cotel.sipwisemobile.audio.AudioController
import bo.cotel.sipwisemobile.database.DatabaseProvider
import bo.cotel.sipwisemobile.entity.CallHistoryEntity
import bo.cotel.sipwisemobile.model.AudioDevice
import bo.cotel.sipwisemobile.model.AudioRoute
import bo.cotel.sipwisemobile.model.PhoneState
import bo.cotel.sipwisemobile.notification.MissedCallNotification
import bo.cotel.sipwisemobile.repository.CallHistoryRepository

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.linphone.core.Account
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

object LinphoneManager {
    private lateinit var appContext: Context
    private lateinit var historyRepository: CallHistoryRepository


    /**
     * Stays null until initialize creates it, and only initialize assigns it.
     */
    var core: Core? = null
        private set

    /**
     * The call that hangup, answer, reject, hold and sendDtmf act on. The listener sets it and
     * clears it again on End or Released.
     */
    private var activeCall: Call? = null
    /**
     * Counts refreshes scheduled since the last successful registration. Only RegistrationState.Ok
     * resets it to 0.
     */
    private var retryCount = 0
    /**
     * Non-null while a delayed refresh is pending. Failed events that arrive in that window
     * schedule nothing more.
     */
    private var reconnectJob: Job? = null
    /**
     * Wall-clock milliseconds at the first Connected of the call. It stays 0 until then.
     */
    private var callStartTime: Long = 0L
    /**
     * End and Released both reach the same branch, so this flag lets only the first of them write
     * a history row.
     */
    private var historySaved: Boolean = false
    private var callAnswered: Boolean = false
    private var callRejected: Boolean = false
    // Tipo de llamada para el historial: 0 entrante, 1 saliente, 2 perdida, 3 rechazada
    private var callType: Int = 1
    /**
     * Survives the clearing of currentNumber at call end, so the history row and notification
     * still have the number.
     */
    private var lastCallNumber: String = ""
    /**
     * With the 5 s delay this allows five refreshes, about 25 s of waiting. After that, failures
     * schedule nothing until an Ok resets the count.
     */
    private val MAX_RETRIES = 5
    /**
     * Retry jobs run on the main thread, where the Core reports its states.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    // -------------------------------------------------------------------------
    // Estados observables para Compose
    // -------------------------------------------------------------------------
    var phoneState by mutableStateOf(PhoneState.IDLE)
        private set

    var currentNumber by mutableStateOf("")
        private set

    var lastMessage by mutableStateOf("")
        private set

    var callStatus by mutableStateOf("")
        private set

    /**
     * Holds display text derived from the Core's registration state. logout sets it back to the
     * initial text.
     */
    var registrationState by mutableStateOf("No registrado")
        private set

    /**
     * Kept locally. toggleMute inverts it and sets the Core microphone to the opposite value.
     */
    var microphoneMuted by mutableStateOf(false)
        private set

    // Observadores externos del estado de llamada
    private val phoneStateListeners = mutableListOf<(PhoneState) -> Unit>()

    // -------------------------------------------------------------------------
    // Inicialización del Core
    // -------------------------------------------------------------------------
    fun initialize(context: Context) {
        // Assigned before the double-initialization check, so a later call replaces the stored
        // context even when the Core already exists.
        appContext = context.applicationContext

        // Evitar doble inicialización
        if (core != null) return
        // Runs only on the first initialization, together with Core creation.
        AudioController.initialize(context)
        val factory = Factory.instance()
        factory.setDebugMode(false, "Linphone")

        // The Core's configuration is kept in a file inside the app's private files directory.
        val configPath = File(context.filesDir, "linphonerc").absolutePath
        core = factory.createCore(configPath, null, context)
        // Created here because the End/Released branch of the listener inserts through it.
        historyRepository = CallHistoryRepository(DatabaseProvider.getDatabase(context).callHistoryDao())

        core?.addListener(object : CoreListenerStub() {



            // Device changes reported by the Core are ignored.
            override fun onAudioDeviceChanged(core: Core, audioDevice: org.linphone.core.AudioDevice) {
            }


            override fun onAccountRegistrationStateChanged(
                core: Core,
                account: Account,
                state: RegistrationState,
                message: String
            ) {
                // Each registration state maps to a display string. The Ok branch also clears the
                // retry bookkeeping.
                registrationState = when (state) {
                    RegistrationState.Progress -> "🟡 Registrando..."
                    RegistrationState.Ok -> {
                        retryCount = 0
                        reconnectJob?.cancel()
                        reconnectJob = null
                        "🟢 Registrado"
                    }
                    RegistrationState.Failed -> {
                        // Trace: the first Failed with retryCount 0 and no job launches one. The
                        // job raises the count to 1, waits 5 s, clears itself and refreshes. If
                        // that refresh fails again, 1 < 5 schedules the next. Once the count
                        // reaches 5, further failures only update the text.
                        if (retryCount < MAX_RETRIES && reconnectJob == null) {
                            // scope runs on Dispatchers.Main, so the job changes these fields on
                            // the same thread as the listener callbacks.
                            reconnectJob = scope.launch {
                                retryCount++
                                delay(5000)
                                // The job clears itself before refreshing, so a Failed that the
                                // refresh reports can schedule the next attempt.
                                reconnectJob = null
                                refreshRegistration()
                            }
                        }
                        "🔴 Error: $message"
                    }
                    RegistrationState.Cleared -> "⚪ Desconectado"
                    else -> state.toString()
                }
            }

            override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
                // The call that raised the event becomes the target of hangup, answer, reject, hold
                // and DTMF. A second call that arrives while another is in progress leaves the
                // active call and its per-call flags alone.
                if (activeCall != null && activeCall != call) return
                activeCall = call
                // Set for every state, including ones that fall to the else branch and leave
                // phoneState unchanged.
                lastMessage = message

                phoneState = when (state) {






          // An incoming call resets every per-call flag, marks the type as incoming (0) and starts
          // ringing and vibration.
          Call.State.IncomingReceived -> {
              AudioController.startRinging()
              AudioController.startVibration()
                        // Uses the user part of the caller's SIP address, with a fixed text when
                        // none is available.
                        currentNumber = call.remoteAddress?.username ?: "Desconocido"
                        lastCallNumber = currentNumber
                        callType = 0
                        callAnswered = false
                        callRejected = false
                        callStartTime = 0L
                        historySaved = false

                        callStatus = "Llamada entrante"
                        PhoneState.RINGING
                    }

                    Call.State.OutgoingInit -> {
                        callStatus = "Iniciando llamada..."
                        PhoneState.OUTGOING
                    }

                    Call.State.OutgoingProgress -> {
                        callStatus = "Conectando..."
                        PhoneState.OUTGOING
                    }

                    Call.State.OutgoingEarlyMedia -> {
                        callStatus = "Esperando respuesta..."
                        PhoneState.OUTGOING
                    }

                    Call.State.OutgoingRinging -> {
                        callStatus = "El teléfono está sonando"
                        PhoneState.OUTGOING
                    }


                    // callAnswered guards the start time, so a later Connected on the same call
                    // keeps the first timestamp and the duration counts from there.
                    Call.State.Connected -> {
                        AudioController.stopRinging()
                        AudioController.stopVibration()
                        if (!callAnswered) {
                            callAnswered = true
                            callStartTime = System.currentTimeMillis()
                        }

                        callStatus = "Conectado"
                        PhoneState.CONNECTED
                    }

                    // Ringing and vibration are stopped here as well as on Connected and End,
                    // whichever state arrives.
                    Call.State.StreamsRunning -> {
                        AudioController.stopRinging()
                        AudioController.stopVibration()
                        callStatus = "Audio establecido"
                        PhoneState.CONNECTED
                    }

                    Call.State.Paused,
                    Call.State.PausedByRemote -> {
                        callStatus = "Llamada en espera"
                        PhoneState.HOLD
                    }

                    Call.State.End,
                    Call.State.Released -> {
                        // Ringing and vibration stop and audio is restored on every End and
                        // Released, even when no history row is written.
                        AudioController.stopRinging()
                        AudioController.stopVibration()
                        AudioController.restoreAudio()
                        if (!historySaved) {
                            historySaved = true
                            // Whole seconds, truncated. A call connected at 1 000 000 ms and ended
                            // at 1 065 500 ms gives 65. Unanswered calls get 0.
                            val callDuration =
                                if (callAnswered) ((System.currentTimeMillis() - callStartTime) / 1000L).toInt()
                                else 0

                            // An incoming call that reject marked becomes 3. An incoming call
                            // never answered becomes 2. Otherwise the stored type stays, 0 for
                            // answered incoming and 1 for outgoing. Rejection is tested first, so
                            // a declined call is never counted as missed.
                            val finalType = when {
                                callType == 0 &&
                                        callRejected -> 3
                                callType == 0 &&
                                        !callAnswered -> 2
                                else -> callType
                            }

                            // Only missed calls notify. A 9-character number starting with "02"
                            // loses its first two characters, so "021234567" is shown as
                            // "1234567". Other numbers are shown unchanged.
                            if (finalType == 2) {
                                MissedCallNotification.show(
                                    appContext,
                                    if (
                                        lastCallNumber.length == 9 &&
                                        lastCallNumber.startsWith("02")
                                    ) {
                                        lastCallNumber.drop(2)
                                    } else {
                                        lastCallNumber
                                    }
                                )

                            }


                            // Only incoming numbers are rewritten. With 9 characters, a "02"
                            // prefix drops two characters and a "06" or "07" prefix drops one, so
                            // "071234567" is stored as "71234567". Outgoing numbers are stored as
                            // dialed.
                            val entity = CallHistoryEntity(
                                numero =
                                if (
                                    callType == 0 &&
                                    lastCallNumber.length == 9 &&
                                    lastCallNumber.startsWith("02")
                                ) {
                                    lastCallNumber.drop(2)
                                } else if (
                                    callType == 0 &&
                                    lastCallNumber.length == 9 &&
                                    (lastCallNumber.startsWith("06") ||
                                            lastCallNumber.startsWith("07"))
                                ) {
                                    lastCallNumber.drop(1)
                                } else {
                                    lastCallNumber
                                },
                                tipo = finalType,
                                fecha = System.currentTimeMillis(),
                                duracion = callDuration,
                                contestada = callAnswered
                            )

                            // The row is built before the coroutine, so a call that starts meanwhile
                            // does not change the number or flags it stores.
                            CoroutineScope(Dispatchers.IO).launch {
                                historyRepository.insert(entity)
                            }
                        }

                        callStatus = "Llamada finalizada"
                        currentNumber = ""
                        // Clearing it lets the next call's event become the active call, and makes
                        // the guard at the top accept it.
                        activeCall = null
                        PhoneState.ENDED
                    }

                    // Only state and text change here. History, ringing and activeCall are handled
                    // only by End and Released.
                    Call.State.Error -> {
                        callStatus = "Error de comunicación"
                        PhoneState.ERROR
                    }

                    else -> phoneState
                }

                // Notificar observadores externos
                phoneStateListeners.forEach { it(phoneState) }
            }
        })

        // The listener is attached before start, so state changes the running Core raises reach
        // it.
        core?.start()
    }

    // -------------------------------------------------------------------------
    // Registro SIP
    // -------------------------------------------------------------------------
    fun register(
        usuario: String,
        password: String,
        dominio: String,
        proxy: String,
        puerto: Int,
        transporte: String
    ) {
        // Requires initialize. Without a Core nothing is registered.
        val lc = core ?: return

        // Removing previous accounts and credentials means each call replaces the account rather
        // than adding another.
        lc.clearAccounts()
        lc.clearAllAuthInfo()

        // The !! throws a NullPointerException if either address cannot be parsed from the given
        // parts.
        val identity = Factory.instance().createAddress("sip:$usuario@$dominio")!!
        val server = Factory.instance().createAddress("sip:$proxy:$puerto")!!

        // Matching ignores case. Any value other than TCP or TLS, including an empty string,
        // selects UDP.
        val transportType = when (transporte.uppercase()) {
            "TCP" -> TransportType.Tcp
            "TLS" -> TransportType.Tls
            else -> TransportType.Udp
        }

        server.transport = transportType

        val accountParams = lc.createAccountParams().apply {

            // Identidad SIP completa
            identityAddress = identity

            // Servidor SIP / Proxy
            serverAddress = server

            registerEnabled = true

            // Outgoing requests are routed through the server address set above.
            isOutboundProxyEnabled = true

            // Renovación cada 10 min
            expires = 600
        }


        // The arguments are username, no separate user id, password, no precomputed hash, no
        // realm, and the domain.
        val authInfo = Factory.instance().createAuthInfo(
            usuario,
            null,
            password,
            null,
            null,
            dominio
        )

        lc.addAuthInfo(authInfo)

        val account = lc.createAccount(accountParams)

        lc.addAccount(account)
        // Becomes the account the Core uses by default for outgoing calls.
        lc.defaultAccount = account
    }

    // -------------------------------------------------------------------------
    // Acciones de llamada
    // -------------------------------------------------------------------------
    fun call(number: String) {
        val lc = core ?: return

        // The dialed number is placed in the user part of a fixed SIP domain.
        val remoteAddress = Factory.instance()
            .createAddress("sip:$number@sip.provider.example")

        // If the address or call parameters cannot be created, the method returns before any state
        // changes.
        if (remoteAddress == null) return

        val params = lc.createCallParams(null)

        if (params == null) return

        // Resets the per-call fields for an outgoing call. phoneState switches to OUTGOING before
        // the Core reports its first outgoing state.
        currentNumber = number
        lastCallNumber = number
        callType = 1
        callAnswered = false
        callStartTime = 0L
        historySaved = false

        phoneState = PhoneState.OUTGOING
        lastMessage = "Llamando..."

        // The resulting call becomes activeCall through the listener's first event for it.
        lc.inviteAddressWithParams(remoteAddress, params)
    }

    /**
     * hangup and answer do nothing when there is no active call.
     */
    fun hangup() { activeCall?.terminate() }

    fun answer() { activeCall?.accept() }
    fun reject() {
        val call = activeCall ?: return

        // The flag is set before decline so the End event that follows records the call as
        // rejected (3) rather than missed.
        callRejected = true
        call.decline(Reason.Declined)
    }

    // -------------------------------------------------------------------------
    // Control de llamada activa (hold / mute / dtmf)
    // -------------------------------------------------------------------------
    fun hold() {
        val call = activeCall ?: return
        // A call paused by either side is resumed; a call in any other state is paused.
        if (call.state == Call.State.Paused || call.state == Call.State.PausedByRemote) {
            call.resume()
        } else {
            call.pause()
        }
    }

    fun toggleMute() {
        val lc = core ?: return
        microphoneMuted = !microphoneMuted
        lc.isMicEnabled = !microphoneMuted
    }

    fun sendDtmf(digit: Char) {
        // Without an active call nothing is sent, and any exception from the Core is discarded.
        try { activeCall?.sendDtmf(digit) } catch (_: Exception) {}
    }

    // -------------------------------------------------------------------------
    // Registro y gestión de cuenta
    // -------------------------------------------------------------------------
    fun refreshRegistration() {
        // Also used by the retry job in the registration listener.
        core?.refreshRegisters()
    }

    fun logout() {
        val lc = core ?: return
        try {
            lc.clearAccounts()
            lc.clearAllAuthInfo()
            // The text resets only if clearing accounts and credentials throws nothing.
            registrationState = "No registrado"
        } catch (_: Exception) {}
    }

    // -------------------------------------------------------------------------
    // Listeners externos para observar cambios de estado de llamada
    // -------------------------------------------------------------------------
    fun addPhoneStateListener(listener: (PhoneState) -> Unit) {
        // The same function reference is stored once. Listeners are called in insertion order
        // after every call-state event.
        if (!phoneStateListeners.contains(listener)) phoneStateListeners.add(listener)
    }

    fun removePhoneStateListener(listener: (PhoneState) -> Unit) {
        phoneStateListeners.remove(listener)
    }

    /**
     * The speaker is flipped in AudioController first, and the resulting state is then mirrored
     * onto the Core's output device.
     */
    fun toggleSpeaker() {
        AudioController.toggleSpeaker()
        setSpeaker(AudioController.isSpeakerEnabled())
    }

    fun speakerEnabled(): Boolean {
        return AudioController.isSpeakerEnabled()

    }

    fun currentAudioDevice(): AudioDevice {
        return AudioController.currentAudioDevice.value
    }

    fun availableAudioRoutes(): List<AudioRoute> {
        return AudioController.availableAudioRoutes()
    }

    /**
     * AudioController is routed first. Without a Core, only that routing changes.
     */
    fun setAudioDevice(device: AudioDevice) {


        AudioController.setAudioDevice(device)

        val lc = core ?: return

        when (device) {
            AudioDevice.SPEAKER -> setSpeaker(true)
            AudioDevice.EARPIECE -> setSpeaker(false)
            AudioDevice.BLUETOOTH -> {

                // Picks the first Core device whose name contains a fixed substring and whose
                // capability text contains "Play", ignoring case. If none matches, the output is
                // left unchanged.
                val qcyPlayback = lc.audioDevices.firstOrNull {
                    it.deviceName.contains("QCY", true) &&
                            it.capabilities.toString().contains("Play", true)
                }

                if (qcyPlayback != null) {
                    lc.outputAudioDevice = qcyPlayback
                }
            }

            AudioDevice.WIRED_HEADSET -> {

                /**
                 * Esta parte solo aplica a Android 12+
                 */
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                    // Runs only on API 31 and above. The first USB headset among the communication
                    // devices becomes the system route; earlier versions change nothing here.
                    val audioManager =
                        appContext.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager

                    val wiredDevice =
                        audioManager.availableCommunicationDevices.firstOrNull {
                            it.type == android.media.AudioDeviceInfo.TYPE_USB_HEADSET
                        }

                    if (wiredDevice != null) {

                        audioManager.setCommunicationDevice(wiredDevice)

                        /**
                         * Recargar dispositivos de Linphone
                         */
                        lc.reloadSoundDevices()

                        // Blocks the calling thread for 300 ms between reloading the Core's
                        // devices and searching them.
                        Thread.sleep(300)



                        // Searches the extended device list for one exact name, ignoring case,
                        // that can play audio. Without a match the Core output stays as it was.
                        val wiredOutput =
                            lc.extendedAudioDevices.firstOrNull { dev ->

                                dev.deviceName.equals("HUAWEI USB-C HEADSET", true) &&
                                        dev.capabilities.toString().contains("Play", true)
                            }




                        if (wiredOutput != null) {
                            lc.outputAudioDevice = wiredOutput
                        }

                    }
                }
            }
        }
    }

    fun setSpeaker(enabled: Boolean) {
        val lc = core ?: return

        // Matches on the text form of the device type. The first speaker or earpiece found becomes
        // the output, and the output stays unchanged if none exists.
        val target = lc.audioDevices.firstOrNull {
            if (enabled) {
                it.type.toString() == "Speaker"
            } else {
                it.type.toString() == "Earpiece"
            }
        }

        if (target != null) {
            lc.outputAudioDevice = target
        }
    }



}
