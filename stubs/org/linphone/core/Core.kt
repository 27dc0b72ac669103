// Stand-in for the Linphone SDK, not the SDK: the members LinphoneManager calls, with real state
// and no network. Registration states reach the listeners later, on the main Looper (as the SDK's
// own iterate() would deliver them); call states reach them at once, on the calling thread.
package org.linphone.core

import android.content.Context
import android.os.Handler
import android.os.Looper

class Factory private constructor() {
    companion object {
        private val factory = Factory()
        fun instance() = factory
    }

    fun setDebugMode(enable: Boolean, tag: String) {}

    fun createCore(configPath: String, factoryConfigPath: String?, context: Context) = Core()

    // "sip:user@domain" or "sip:host:port"; null when the text is no SIP address.
    fun createAddress(address: String): Address? {
        if (!address.startsWith("sip:")) return null
        val user = address.removePrefix("sip:").substringBefore('@', "")
        val domain = address.substringAfter('@', address.removePrefix("sip:"))
        return if (domain.isEmpty()) null else Address(user.ifEmpty { null }, domain)
    }

    fun createAuthInfo(
        username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?
    ) = AuthInfo(username, passwd, domain)
}

open class CoreListenerStub {
    open fun onAudioDeviceChanged(core: Core, audioDevice: AudioDevice) {}
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {}
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {}
}

class AudioDevice(val deviceName: String, val type: Type, val capabilities: Capabilities) {
    enum class Type { Earpiece, Speaker }
    enum class Capabilities { CapabilityPlay }
}

class Core {
    private val listeners = mutableListOf<CoreListenerStub>()
    private val accounts = mutableListOf<Account>()
    private val authInfos = mutableListOf<AuthInfo>()
    private val calls = mutableListOf<Call>()
    private val mainHandler = Handler(Looper.getMainLooper())

    var defaultAccount: Account? = null
    var isMicEnabled = true
    val currentCall: Call? get() = calls.lastOrNull()

    // The device list is fixed: there is no sound hardware to reload.
    val audioDevices = listOf(
        AudioDevice("Earpiece", AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay),
        AudioDevice("Speaker", AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay)
    )
    val extendedAudioDevices get() = audioDevices
    fun reloadSoundDevices() {}

    var outputAudioDevice: AudioDevice = audioDevices[0]
        set(value) {
            field = value
            listeners.toList().forEach { it.onAudioDeviceChanged(this, value) }
        }

    fun addListener(listener: CoreListenerStub) { listeners.add(listener) }

    fun start() {}

    fun createAccountParams() = AccountParams()
    fun createAccount(params: AccountParams) = Account(params)

    fun addAuthInfo(info: AuthInfo) { authInfos.add(info) }
    fun clearAllAuthInfo() = authInfos.clear()

    fun addAccount(account: Account) {
        accounts.add(account)
        register(account)
    }

    fun clearAccounts() {
        accounts.clear()
        defaultAccount = null
    }

    fun refreshRegisters() = accounts.toList().forEach { register(it) }

    // Two posts to the main Looper: Progress, then Ok when an auth info for the identity's user
    // is there, else Failed. An account removed in between reports nothing more.
    private fun register(account: Account) {
        if (!account.params.registerEnabled) return
        mainHandler.post { reportRegistration(account, RegistrationState.Progress, "Registration in progress") }
        mainHandler.post {
            if (authInfos.any { it.username == account.params.identityAddress?.username })
                reportRegistration(account, RegistrationState.Ok, "Registration successful")
            else reportRegistration(account, RegistrationState.Failed, "Unauthorized")
        }
    }

    private fun reportRegistration(account: Account, state: RegistrationState, message: String) {
        if (account !in accounts) return
        account.state = state
        listeners.toList().forEach { it.onAccountRegistrationStateChanged(this, account, state, message) }
    }

    fun createCallParams(call: Call?): CallParams? = CallParams()

    // Without a registered default account the call fails: OutgoingInit, Error, Released.
    fun inviteAddressWithParams(address: Address, params: CallParams): Call? {
        val call = Call(this, address).also { calls.add(it) }
        call.report(Call.State.OutgoingInit, "Starting outgoing call")
        if (defaultAccount?.state != RegistrationState.Ok) {
            call.report(Call.State.Error, "Not registered")
            call.report(Call.State.Released, "Call released")
        } else {
            call.report(Call.State.OutgoingProgress, "Outgoing call in progress")
            call.report(Call.State.OutgoingRinging, "Remote ringing")
        }
        return call
    }

    // Far end (tests): a call from number reaches a registered core; null when it is not registered.
    fun simulateIncomingCall(number: String): Call? {
        val account = defaultAccount ?: return null
        if (account.state != RegistrationState.Ok) return null
        val call = Call(this, Address(number, account.params.identityAddress?.domain ?: "")).also { calls.add(it) }
        call.report(Call.State.IncomingReceived, "Incoming call")
        return call
    }

    internal fun reportCall(call: Call, state: Call.State, message: String) {
        if (state == Call.State.Released) calls.remove(call)
        listeners.toList().forEach { it.onCallStateChanged(this, call, state, message) }
    }
}
