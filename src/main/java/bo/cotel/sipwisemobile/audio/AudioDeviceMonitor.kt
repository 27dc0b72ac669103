/*
 * Tracks which kinds of audio output are connected as a set of AudioDevice values that is rebuilt
 * on every add or remove event from the system. initialize registers the AudioManager callback and
 * runs a first scan. Each scan ends by invoking the single listener, which AudioController uses to
 * re-resolve its device, and callers read the set through availableDevices.
 */
package bo.cotel.sipwisemobile.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import bo.cotel.sipwisemobile.model.AudioDevice

/**
 * Monitorea cambios en dispositivos de audio (conexión/desconexión)
 */
object AudioDeviceMonitor {

    private var audioManager: AudioManager? = null
    private var listener: (() -> Unit)? = null

    /**
     * Insertion-ordered. After a scan it always holds EARPIECE and SPEAKER, plus at most one entry
     * each for Bluetooth and wired, since it is a set.
     */
    private val availableDevices = LinkedHashSet<AudioDevice>()

    fun initialize(context: Context) {
        if (audioManager == null) {
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }

        // A null Handler makes the callbacks run on the main looper.
        audioManager?.registerAudioDeviceCallback(object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                updateDevice()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                updateDevice()
            }
        }, null)

        updateDevice()
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnDeviceChangedListener(callback: () -> Unit) {
        listener = callback
    }

    fun availableDevices(): Set<AudioDevice> {
        // Returns a copy so callers cannot change the monitor's set.
        return availableDevices.toSet()
    }

    private fun updateDevice() {
        val am = audioManager ?: return
        // The set is cleared and rebuilt each time, so a removed device disappears without
        // tracking which one left.
        availableDevices.clear()
        availableDevices.add(AudioDevice.EARPIECE)
        availableDevices.add(AudioDevice.SPEAKER)

        val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

        for (deviceInfo in devices) {
            when (deviceInfo.type) {
                // SCO and A2DP both count as BLUETOOTH, and USB headsets count as WIRED_HEADSET;
                // every other output type is ignored.
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ->
                    availableDevices.add(AudioDevice.BLUETOOTH)
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET ->
                    availableDevices.add(AudioDevice.WIRED_HEADSET)
            }
        }
        listener?.invoke()
    }
}
