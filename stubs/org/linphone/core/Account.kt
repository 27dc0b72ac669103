// Stand-in for the Linphone SDK, not the SDK: accounts, their parameters, addresses and
// credentials as plain values; Core reports the registration state.
package org.linphone.core

enum class RegistrationState { None, Progress, Ok, Cleared, Failed }

enum class TransportType { Udp, Tcp, Tls }

class Address(val username: String?, val domain: String) {
    var transport = TransportType.Udp
}

class AuthInfo(val username: String, val password: String?, val domain: String?)

class AccountParams {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var registerEnabled = false
    var isOutboundProxyEnabled = false
    var expires = 3600
}

class Account(val params: AccountParams) {
    var state = RegistrationState.None
        internal set
}
