/*
 * Keeps the call's audio route, ringtone and vibration in one process-wide object. A caller first
 * runs initialize, which caches the AudioManager, starts AudioDeviceMonitor and hooks its change
 * events; until then every routing method returns at once and ringing and vibration calls do
 * nothing. setAudioDevice stores the requested device as the preference, resolves it against the
 * monitor's current set, publishes the result in currentAudioDevice and hands it to AudioRouter.
 * restoreAudio undoes the routing and resets the preference to earpiece.
 */
package bo.cotel.sipwisemobile.audio

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import bo.cotel.sipwisemobile.model.AudioDevice
import bo.cotel.sipwisemobile.model.AudioRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Controlador de audio para llamadas SIP
 */
object AudioController {

    private var audioManager: AudioManager? = null
    private val audioRouter = AudioRouter()
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    /**
     * The device the UI observes; it differs from preferredAudioDevice whenever the preferred
     * device is not connected.
     */
    private val _currentAudioDevice = MutableStateFlow(AudioDevice.EARPIECE)
    val currentAudioDevice: StateFlow<AudioDevice> = _currentAudioDevice
    private var preferredAudioDevice = AudioDevice.EARPIECE

    fun initialize(context: Context) {
        if (audioManager == null) {
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }

        AudioDeviceMonitor.initialize(context)
        // The listener only re-resolves and republishes the device and never calls AudioRouter, so
        // connecting or disconnecting a device does not change the actual route. It is attached
        // after the monitor's first scan, so that scan does not trigger it on the first
        // initialize.
        AudioDeviceMonitor.setOnDeviceChangedListener {
            refreshCurrentAudioDevice()
        }

        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(context, ringtoneUri)

        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(VibratorManager::class.java)
            vm.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    fun enableSpeaker() {
        setAudioDevice(AudioDevice.SPEAKER)
    }

    fun disableSpeaker() {
        setAudioDevice(AudioDevice.EARPIECE)
    }

    /**
     * Any device other than SPEAKER, including Bluetooth or wired, toggles to speaker; speaker
     * toggles back to earpiece, not to whatever was used before.
     */
    fun toggleSpeaker() {
        if (_currentAudioDevice.value == AudioDevice.SPEAKER) {
            disableSpeaker()
        } else {
            enableSpeaker()
        }
    }

    fun setAudioDevice(device: AudioDevice) {
        val am = audioManager ?: return

        // Siempre limpiar estado anterior antes de enrutar el nuevo
        am.stopBluetoothSco()
        am.isBluetoothScoOn = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            am.isSpeakerphoneOn = false
        }

        preferredAudioDevice = device
        // Example: preferring BLUETOOTH with only a wired headset connected resolves to
        // WIRED_HEADSET, and that is what gets published and routed.
        val resolvedDevice = resolveAudioDevice()
        _currentAudioDevice.value = resolvedDevice

        am.mode = AudioManager.MODE_IN_COMMUNICATION
        audioRouter.routeTo(am, resolvedDevice)
        // Re-reads the monitor after routing so the published value matches the device set at that
        // moment.
        refreshCurrentAudioDevice()
    }

    private fun refreshCurrentAudioDevice() {
        val newDevice = resolveAudioDevice()
        if (newDevice != _currentAudioDevice.value) {
            _currentAudioDevice.value = newDevice
        }
    }

    /**
     * The preference wins whenever it is present; otherwise Bluetooth, then wired, then earpiece.
     * Every monitor scan adds SPEAKER and EARPIECE, so they are replaced only when no scan has run
     * and the set is empty, in which case the result is EARPIECE.
     */
    private fun resolveAudioDevice(): AudioDevice {
        val available = AudioDeviceMonitor.availableDevices()
        return if (preferredAudioDevice in available) {
            preferredAudioDevice
        } else if (AudioDevice.BLUETOOTH in available) {
            AudioDevice.BLUETOOTH
        } else if (AudioDevice.WIRED_HEADSET in available) {
            AudioDevice.WIRED_HEADSET
        } else {
            AudioDevice.EARPIECE
        }
    }

    fun isSpeakerEnabled(): Boolean {
        return _currentAudioDevice.value == AudioDevice.SPEAKER
    }

    fun restoreAudio() {
        val am = audioManager ?: return

        am.stopBluetoothSco()
        am.isBluetoothScoOn = false

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            am.isSpeakerphoneOn = false
        } else {
            // On S and above the route was set through setCommunicationDevice, so it is cleared
            // here instead of the speakerphone flag.
            am.clearCommunicationDevice()
        }
        am.mode = AudioManager.MODE_NORMAL
        preferredAudioDevice = AudioDevice.EARPIECE
        _currentAudioDevice.value = AudioDevice.EARPIECE
    }

    fun startRinging() {
        try {
            ringtone?.play()
        } catch (e: Exception) {
            // ignorar si no se puede reproducir
        }
    }

    fun stopRinging() {
        ringtone?.stop()
    }

    fun startVibration() {
        // Waveform: wait 0 ms, vibrate 800 ms, pause 700 ms; repeat index 0 loops it until
        // stopVibration cancels it.
        vibrator?.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 800, 700), 0)
        )
    }

    fun stopVibration() {
        vibrator?.cancel()
    }

    /**
     * Rutas de audio disponibles para la UI
     */
    fun availableAudioRoutes(): List<AudioRoute> {
        // Earpiece and speaker are always listed first. Wired and Bluetooth follow, in that fixed
        // order, only when the monitor reports them, and every route is built with true as its
        // third argument.
        val routes = mutableListOf(
            AudioRoute(AudioDevice.EARPIECE, "Auricular", true),
            AudioRoute(AudioDevice.SPEAKER, "Altavoz", true)
        )
        val devices = AudioDeviceMonitor.availableDevices()
        if (AudioDevice.WIRED_HEADSET in devices)
            routes.add(AudioRoute(AudioDevice.WIRED_HEADSET, "Auriculares", true))
        if (AudioDevice.BLUETOOTH in devices)
            routes.add(AudioRoute(AudioDevice.BLUETOOTH, "Bluetooth", true))
        return routes
    }
}
