/*
 * Applies a chosen AudioDevice to the AudioManager along one of two paths. On Android S and later
 * it picks an AudioDeviceInfo from availableCommunicationDevices and calls setCommunicationDevice;
 * before S it uses the speakerphone and Bluetooth SCO flags. routeTo only dispatches by device,
 * while the helpers at the bottom find the first device of a given type and set or clear it. It
 * holds no state, and AudioController calls it after its own cleanup.
 */
package bo.cotel.sipwisemobile.audio

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import bo.cotel.sipwisemobile.model.AudioDevice

/**
 * Encapsula el enrutamiento de audio entre dispositivos
 */
class AudioRouter {

    @Suppress("DEPRECATION")
    fun routeTo(audioManager: AudioManager, device: AudioDevice) {
        when (device) {
            AudioDevice.EARPIECE -> routeToEarpiece(audioManager)
            AudioDevice.SPEAKER -> routeToSpeaker(audioManager)
            AudioDevice.WIRED_HEADSET -> {
                // Before S nothing is done here; AudioController has already turned off
                // speakerphone and SCO, leaving the system's default route. On S and later, if no
                // wired, headphone or USB headset device is listed, the route is left as it was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val wiredDevice = audioManager.availableCommunicationDevices
                        .find {
                            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                        }
                    if (wiredDevice != null) {
                        audioManager.setCommunicationDevice(wiredDevice)
                    }
                }
            }
            AudioDevice.BLUETOOTH -> routeToBluetooth(audioManager)
        }
    }

    @Suppress("DEPRECATION")
    private fun routeToSpeaker(audioManager: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // If no built-in speaker is listed or the system refuses it, the communication device
            // is cleared and the system chooses.
            if (!setCommunicationDevice(audioManager, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)) {
                clearCommunicationDevice(audioManager)
            }
        } else {
            audioManager.isSpeakerphoneOn = true
        }
    }

    @Suppress("DEPRECATION")
    private fun routeToEarpiece(audioManager: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!setCommunicationDevice(audioManager, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
                clearCommunicationDevice(audioManager)
            }
        } else {
            audioManager.isSpeakerphoneOn = false
            audioManager.stopBluetoothSco()
        }
    }

    @Suppress("DEPRECATION")
    private fun routeToBluetooth(audioManager: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Takes the first SCO or A2DP entry; if none is listed, nothing is changed.
            val btDevice = audioManager.availableCommunicationDevices
                .find { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
            if (btDevice != null) {
                audioManager.setCommunicationDevice(btDevice)
            }
        } else {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        }
    }

    /**
     * Returns the first listed device of that type, or null before S or when none matches.
     */
    private fun findCommunicationDevice(
        audioManager: AudioManager,
        type: Int
    ): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return audioManager.availableCommunicationDevices.find { it.type == type }
    }

    private fun setCommunicationDevice(audioManager: AudioManager, type: Int): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val device = findCommunicationDevice(audioManager, type) ?: return false
        // Passes on the system's result, so false means either that nothing was found or that the
        // request was refused.
        return audioManager.setCommunicationDevice(device)
    }

    private fun clearCommunicationDevice(audioManager: AudioManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        audioManager.clearCommunicationDevice()
    }
}
