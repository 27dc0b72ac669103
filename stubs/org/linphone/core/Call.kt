// Stand-in for the Linphone SDK, not the SDK: a call moves through its states at once, on the
// calling thread. remoteAnswer and remoteHangUp play the far end for tests.
package org.linphone.core

class CallParams

enum class Reason { Declined }

class Call(private val core: Core, val remoteAddress: Address) {
    enum class State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingEarlyMedia, OutgoingRinging,
        Connected, StreamsRunning, Pausing, Paused, PausedByRemote, Resuming, End, Released, Error
    }

    var state = State.Idle
        private set

    // Every DTMF digit sent on this call, in order.
    val sentDtmf = mutableListOf<Char>()

    internal fun report(newState: State, message: String) {
        state = newState
        core.reportCall(this, newState, message)
    }

    private fun connect() {
        report(State.Connected, "Connected")
        report(State.StreamsRunning, "Streams running")
    }

    private fun end(message: String) {
        if (state == State.End || state == State.Released || state == State.Error) return
        report(State.End, message)
        report(State.Released, "Call released")
    }

    fun accept() { if (state == State.IncomingReceived) connect() }

    fun decline(reason: Reason) { if (state == State.IncomingReceived) end("Call declined") }

    fun terminate() = end("Call terminated")

    fun pause() {
        if (state != State.StreamsRunning) return
        report(State.Pausing, "Pausing call")
        report(State.Paused, "Call paused")
    }

    fun resume() {
        if (state != State.Paused) return
        report(State.Resuming, "Resuming call")
        report(State.StreamsRunning, "Streams running")
    }

    fun sendDtmf(dtmf: Char) { sentDtmf.add(dtmf) }

    // Far end (tests): the callee answers a ringing outgoing call.
    fun remoteAnswer() { if (state == State.OutgoingRinging) connect() }

    // Far end (tests): the other side hangs up, whether the call rang, ran or was paused.
    fun remoteHangUp() = end("Call ended by remote")
}
