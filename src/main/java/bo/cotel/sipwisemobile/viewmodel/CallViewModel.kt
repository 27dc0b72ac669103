/*
 * Keeps dialer state for a Compose UI and forwards call actions to LinphoneManager. One loop in
 * viewModelScope polls LinphoneManager's phone state. It clears the dial field when the state
 * turns ENDED, refreshes the current audio device, and while CONNECTED counts seconds into an
 * mm:ss string. Every other state resets the counter. Only number, callTime and currentAudioDevice
 * are Compose state; the remaining properties read LinphoneManager on each access.
 */
package bo.cotel.sipwisemobile.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.model.AudioDevice
import bo.cotel.sipwisemobile.model.AudioRoute
import bo.cotel.sipwisemobile.model.PhoneState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CallViewModel : ViewModel() {
    var number by mutableStateOf("")
        private set
    var callTime by mutableStateOf("00:00")
        private set
    var currentAudioDevice by mutableStateOf(AudioDevice.EARPIECE)
        private set
    /**
     * Counts loop ticks, not wall-clock time: each CONNECTED tick adds one after a 1000 ms delay,
     * so work done inside the loop adds drift.
     */
    private var seconds = 0

    private var timerRunning = false
    /**
     * Holds the previous tick's state so clear() fires once on entering ENDED, not on every tick
     * while the state stays ENDED.
     */
    private var lastPhoneState: PhoneState = PhoneState.IDLE

    init {
        viewModelScope.launch {
            while (true) {
                if (lastPhoneState != PhoneState.ENDED && phoneState == PhoneState.ENDED) clear()
                lastPhoneState = phoneState
                currentAudioDevice = LinphoneManager.currentAudioDevice()
                // The continue skips the reset and the 300 ms delay, so connected ticks stay about
                // one second apart.
                if (phoneState == PhoneState.CONNECTED) {
                    timerRunning = true
                    delay(1000)
                    seconds++
                    val min = seconds / 60
                    val sec = seconds % 60
                    callTime = "%02d:%02d".format(min, sec)
                    continue
                }
                // Leaving CONNECTED for any other state zeroes the counter, so a call that returns
                // to CONNECTED restarts from 00:00.
                timerRunning = false
                seconds = 0
                callTime = "00:00"
                delay(300)
            }
        }
    }

    /**
     * This getter has no backing field, so the init loop can read it even though it is declared
     * later.
     */
    val phoneState: PhoneState get() = LinphoneManager.phoneState
    val currentNumber get() = LinphoneManager.currentNumber
    fun getLastMessage() = LinphoneManager.lastMessage
    val microphoneMuted get() = LinphoneManager.microphoneMuted
    fun getSpeakerEnabled() = LinphoneManager.speakerEnabled()
    val callStatus get() = LinphoneManager.callStatus
    val availableAudioRoutes: List<AudioRoute> get() = LinphoneManager.availableAudioRoutes()

    fun addDigit(digit: String) { number += digit }

    fun deleteLast() { if (number.isNotEmpty()) number = number.dropLast(1) }

    fun clear() { number = "" }

    fun setDialNumber(newNumber: String) { number = newNumber }

    fun call() {
        // Empty or whitespace-only input places no call; the number is passed as typed, without
        // ContactNumberNormalizer.
        if (number.isBlank()) return
        LinphoneManager.call(number)
    }

    fun hangup() = LinphoneManager.hangup()

    fun answer() = LinphoneManager.answer()

    fun reject() = LinphoneManager.reject()

    fun hold() = LinphoneManager.hold()

    fun toggleMute() = LinphoneManager.toggleMute()

    fun sendDtmf(digit: String) {
        if (digit.isNotEmpty()) {
            // Only the first character is sent: "12" sends just '1'.
            LinphoneManager.sendDtmf(digit.first())
        }
    }

    fun toggleSpeaker() = LinphoneManager.toggleSpeaker()

    fun setAudioDevice(device: AudioDevice) = LinphoneManager.setAudioDevice(device)
}
