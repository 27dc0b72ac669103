/*
 * Tests SIP registration, call history, missed-call notifications and audio routing through
 * LinphoneManager, SipService and AudioController under Robolectric, with time driven by the main
 * looper's clock. The Sip helpers reset LinphoneManager's static Core between tests, advance the
 * looper with a margin, wait for the history row written in the background, and collect the
 * registration states the current Core reports. Most tests register directly without the service.
 * The first test starts SipService to check its foreground notification, its periodic registration
 * and its re-registration on a new network.
 */
package bo.cotel.sipwisemobile

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.audio.AudioController
import bo.cotel.sipwisemobile.audio.AudioDeviceMonitor
import bo.cotel.sipwisemobile.database.DatabaseProvider
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.model.AudioDevice
import bo.cotel.sipwisemobile.model.PhoneState
import bo.cotel.sipwisemobile.service.SipService
import bo.cotel.sipwisemobile.storage.ConfigStorage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Account
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

/** LinphoneManager outlives each test's Application: [reset] drops its Core, as a process start would. */
internal object Sip {
    /**
     * A getter, so it returns the current test's Application each time.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Clears the static core field by reflection; the null receiver works because the field is
     * static.
     */
    fun reset() = LinphoneManager::class.java.getDeclaredField("core").run { isAccessible = true; set(null, null) }

    /**
     * Stores the same account values that registered() passes to LinphoneManager.register.
     */
    fun storeAccount() =
        ConfigStorage(app).guardar("22110001", "sip0001", "Ana Quispe", "sip.example", "sip.example", 5060, "UDP")

    /** Runs the main looper [ms] on, plus a margin: a post may wait a frame behind a layout pass. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 100))

    /** SipService as Android starts it after startForegroundService. */
    fun startService(intent: Intent? = null) =
        Robolectric.buildService(SipService::class.java, intent).create().startCommand(0, 1)

    /** The one call_history row for [numero] (fails on none or two), once the background insert ran. */
    fun record(numero: String) = (1..50).firstNotNullOf {
        // Tries up to 50 times, sleeping 100 ms after each miss, so about 5 s in all. singleOrNull
        // yields null for none or several rows, and firstNotNullOf throws once every try has
        // returned null.
        runBlocking { DatabaseProvider.getDatabase(app).callHistoryDao().getByNumber(numero).first() }
            .singleOrNull() ?: null.also { Thread.sleep(100) }
    }

    /** Registration states the Core reports from now on. */
    fun registrations() = mutableListOf<RegistrationState>().also { states ->
        LinphoneManager.core!!.addListener(object : CoreListenerStub() {
            // Appends each state as it is reported; the returned list keeps filling after
            // registrations() returns.
            override fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {
                states += state
            }
        })
    }
}

@RunWith(AndroidJUnit4::class)
class SipServiceTest {
    @get:Rule
    val start = AppStart()

    @After
    fun tearDown() {
        // Logging out and restoring audio after each test keeps the Core and any audio route from
        // carrying over.
        LinphoneManager.logout()
        AudioController.restoreAudio()
    }

    /**
     * Non-null only after initialize; reset sets it back to null.
     */
    private val core get() = LinphoneManager.core!!

    /** Registered without the service, whose 30 s loop would register again. */
    private fun registered() {
        // Resets first so that initialize builds a new Core instead of reusing the previous
        // test's.
        Sip.reset()
        LinphoneManager.initialize(Sip.app)
        LinphoneManager.register("22110001", "sip0001", "sip.example", "sip.example", 5060, "UDP")
        // Idling lets the registration answer reach the Core's listeners before the test goes on.
        Sip.idle()
    }

    /**
     * The tipo, duracion and contestada values of the single history row for numero.
     */
    private fun row(numero: String) = Sip.record(numero).run { listOf(tipo, duracion, contestada) }

    @Test
    fun serviceRegistersStoredAccountAndKeepsItAlive() {
        Sip.reset()
        val controller = Sip.startService()
        // Starting the command must have put the service in the foreground with an ongoing
        // notification on the sip_service channel.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("sip_service", notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val states = Sip.registrations()
        Sip.idle(30_000)
        // With no account stored, 30 s of the service's loop produce no registration attempt.
        assertEquals(emptyList<RegistrationState>(), states)

        // Stored later (as by the sync), the account registers on the next 30 s tick.
        Sip.storeAccount()
        // The service started at 0 and the first idle reached about 30.1 s. These 29 s stop at
        // about 59.2 s, just before the 60 s tick, and the next 1 s passes it.
        Sip.idle(29_000)
        assertEquals(emptyList<RegistrationState>(), states)
        Sip.idle(1000)
        val again = listOf(RegistrationState.Progress, RegistrationState.Ok)
        assertEquals(again, states)
        assertEquals("🟢 Registrado", LinphoneManager.registrationState)

        states.clear()
        val connectivity = shadowOf(Sip.app.getSystemService(ConnectivityManager::class.java))
        // Exactly one network callback must be registered; calling onAvailable on it stands for a
        // new network, which triggers a new registration.
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        Sip.idle()
        assertEquals(again, states)
        controller.destroy()
    }

    @Test
    fun callTypeAndNumberRules() {
        registered()
        val notifications = shadowOf(Sip.app.getSystemService(NotificationManager::class.java))

        core.simulateIncomingCall("061234567")
        LinphoneManager.answer()
        // The pause gives the answered call a second of duration to record.
        Thread.sleep(1000)
        LinphoneManager.hangup()
        // An answered incoming 061234567 is stored without its leading 0, as 61234567, with tipo
        // 0, duracion 1 and contestada true.
        assertEquals(listOf(0, 1, true), row("61234567"))

        core.simulateIncomingCall("021234567")!!.remoteHangUp()
        // An incoming 021234567 hung up before it was answered is stored as 1234567 with tipo 2,
        // and the missed-call notification shows that number.
        assertEquals(listOf(2, 0, false), row("1234567"))
        val missed = notifications.allNotifications.single { it.channelId == "missed_calls" }
        assertEquals("1234567", missed.extras.getString(Notification.EXTRA_TEXT))

        core.simulateIncomingCall("0212345678")
        LinphoneManager.reject()
        // 0212345678, one digit longer, keeps its number as dialled, and a rejected call gets tipo
        // 3.
        assertEquals(listOf(3, 0, false), row("0212345678"))

        LinphoneManager.call("071234567")
        LinphoneManager.hangup()
        // An outgoing call gets tipo 1 and keeps 071234567. Neither the rejected nor the outgoing
        // call adds a missed-call notification.
        assertEquals(listOf(1, 0, false), row("071234567"))
        assertEquals(1, notifications.allNotifications.count { it.channelId == "missed_calls" })
    }

    @Test
    fun secondCallLeavesTheOngoingOneInControlAndItsEndReleasesTheRoute() {
        registered()
        // Reads the AudioManager that AudioController holds, because the available devices must be
        // set on that same instance's shadow.
        val field = AudioController::class.java.getDeclaredField("audioManager").apply { isAccessible = true }
        val audio = field.get(AudioController) as AudioManager
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))

        val first = core.simulateIncomingCall("22110007")!!
        LinphoneManager.answer()
        LinphoneManager.setAudioDevice(AudioDevice.SPEAKER)
        assertEquals(speaker, audio.communicationDevice)
        // Another caller rings and gives up while the first call goes on.
        core.simulateIncomingCall("22110006")!!.remoteHangUp()
        // The second call ringing and hanging up leaves the phone state CONNECTED for the first
        // call.
        assertEquals(PhoneState.CONNECTED, LinphoneManager.phoneState)

        LinphoneManager.hangup()
        assertEquals(Call.State.Released, first.state)
        assertEquals(listOf(0, true), Sip.record("22110007").run { listOf(tipo, contestada) })
        // Ending the remaining call clears the communication device chosen during it.
        assertNull(audio.communicationDevice)
    }

    @Test
    fun failedRegistrationRetriesFiveTimesAndOkResetsTheBudget() {
        registered()
        val states = Sip.registrations()
        // Auth info matching the registered account, kept so it can be added back later.
        val auth = Factory.instance().createAuthInfo("22110001", null, "sip0001", null, null, "sip.example")

        // The far end refuses the credentials: the failure and five retries, 5 s apart.
        core.clearAllAuthInfo()
        LinphoneManager.refreshRegistration()
        Sip.idle(60_000)
        // 60 s covers the first failure and five retries 5 s apart; a count of 6 shows the retries
        // stop after five.
        assertEquals(6, states.count { it == RegistrationState.Failed })

        core.addAuthInfo(auth)
        LinphoneManager.refreshRegistration()
        Sip.idle()
        // A refresh after the budget ran out still registers once the credentials are back.
        assertEquals("🟢 Registrado", LinphoneManager.registrationState)

        states.clear()
        core.clearAllAuthInfo()
        LinphoneManager.refreshRegistration()
        Sip.idle(5000)
        // Two failures within 5 s, the first and one retry, show that the budget restarted after
        // Ok rather than staying spent.
        assertEquals(2, states.count { it == RegistrationState.Failed })
        core.addAuthInfo(auth)
        // With the credentials back, the next scheduled retry succeeds without another
        // refreshRegistration.
        Sip.idle(5000)
        assertEquals("🟢 Registrado", LinphoneManager.registrationState)
    }

    @Test
    fun absentPreferredAudioDeviceFallsBackToBluetoothThenWiredThenEarpiece() {
        Sip.reset()
        LinphoneManager.initialize(Sip.app)
        // The AudioManager the monitor took at the first initialize of this JVM.
        val field = AudioDeviceMonitor::class.java.getDeclaredField("audioManager").apply { isAccessible = true }
        val audio = shadowOf(field.get(null) as AudioManager)
        val bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        val wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        // Read after each change; its value is the device actually chosen, not the one requested.
        val current = AudioController.currentAudioDevice

        audio.addOutputDevice(bluetooth, true)
        // A request for an absent wired headset falls back to Bluetooth while Bluetooth is
        // connected.
        AudioController.setAudioDevice(AudioDevice.WIRED_HEADSET)
        assertEquals(AudioDevice.BLUETOOTH, current.value)
        audio.removeOutputDevice(bluetooth, true)
        audio.addOutputDevice(wired, true)
        // With Bluetooth gone and a wired headset present, a request for Bluetooth falls back to
        // wired.
        AudioController.setAudioDevice(AudioDevice.BLUETOOTH)
        assertEquals(AudioDevice.WIRED_HEADSET, current.value)
        audio.removeOutputDevice(wired, true)
        // Removing the last external device moves the route to the earpiece without another
        // setAudioDevice call, so the monitor reacts to the removal itself.
        assertEquals(AudioDevice.EARPIECE, current.value)
    }
}
