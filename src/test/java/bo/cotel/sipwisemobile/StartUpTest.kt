/*
 * Robolectric tests of what MainActivity does at launch and of config sync, run against Backend,
 * whose data files under Backend.dataDir the tests read and edit. The AppStart rule is applied
 * first (order 0), and the empty Compose rule then attaches to whichever activity ActivityScenario
 * launches. The registered-user test seeds preferences, launches, and then checks the side effects
 * one after another: a leftover update APK removed, an hourly sync enqueued, SipService started,
 * credentials stored and the phone book copied into SQLite. tearDown logs out of LinphoneManager
 * and clears the session, so each test starts unregistered.
 */
package bo.cotel.sipwisemobile

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.service.SipService
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.storage.ConfigStorage
import bo.cotel.sipwisemobile.storage.PhoneBookPreferences
import bo.cotel.sipwisemobile.sync.ConfigSyncManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartUpTest {
    /**
     * Applied before the Compose rule, so whatever AppStart prepares is in place before any
     * activity launches.
     */
    @get:Rule(order = 0)
    val start = AppStart()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so each use asks ApplicationProvider for the current
     * test's Application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        // Both calls reset process-wide state, the Linphone singleton and stored preferences;
        // without them a registered session would leak into the next test.
        LinphoneManager.logout()
        runBlocking { AppPreferences.clearSession(app) }
    }

    @Test
    fun startUpOfARegisteredUser() {
        // An APK named for version 1 is planted before launch, and the first assertion inside the
        // scenario expects startup to have deleted it.
        val updates = File(app.cacheDir, "updates").apply { mkdirs() }
        File(updates, "cotel-update-1.apk").writeText("apk")
        // A registered flag plus a phone number make the launch take the registered path.
        runBlocking {
            AppPreferences.setRegistered(app, true)
            AppPreferences.setTelefono(app, "22110001")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            assertFalse(File(updates, "cotel-update-1.apk").exists())
            // single() fails unless there is exactly one entry, so this also checks that the
            // periodic sync is enqueued just once.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("config_sync_periodic").get().single()
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            // periodicityInfo is set only for periodic work; one hour is 3,600,000 ms.
            assertEquals(TimeUnit.HOURS.toMillis(1), work.periodicityInfo!!.repeatIntervalMillis)
            // nextStartedService pops the shadow's queue of started services, so SipService must
            // be the first one started.
            assertEquals(ComponentName(app, SipService::class.java), shadowOf(app).nextStartedService.component)

            // Waiting for the Inicio text gives the startup sync time to store the credentials
            // that the next two lines read.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Inicio").fetchSemanticsNodes().isNotEmpty() }
            // sip0001 and tv0001 are the values the Backend data holds for 22110001; the
            // config-sync test edits the same sip0001 in subscribers.json.
            assertEquals("sip0001", ConfigStorage(app).password())
            runBlocking { assertEquals("tv0001", AppPreferences.getContenidoPassword(app)) }

            // The main looper is idled on every poll so that work posted to the main thread runs;
            // the wait ends once the stored phone book version reaches 1.
            rule.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                PhoneBookPreferences(app).getVersion() == 1
            }
            // The expected row count is read from the server's phonebook.json, so every contact
            // there must appear as a row of guia.db.
            val filas = JSONObject(File(Backend.dataDir, "phonebook.json").readText()).getJSONArray("contactos").length()
            SQLiteDatabase.openDatabase(File(app.filesDir, "guia.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
                assertEquals(filas.toLong(), DatabaseUtils.queryNumEntries(it, "contactos"))
            }
        }
    }

    // The system's permission dialog answers the activity's last request.
    private fun answer(activity: Activity, granted: Boolean): List<String> {
        // generateSequence drains every queued start-for-result, and last picks the newest
        // permission request, skipping older ones; last throws if there is none.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .last { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting in the shadow before the result arrives makes later permission checks agree
        // with the result delivered.
        if (granted) shadowOf(app).grantPermissions(*names)
        // The result uses the platform's permission extras: the same names, plus one granted or
        // denied code per name.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
        return names.toList()
    }

    @Test
    fun deniedNotificationsStillLeadToMicrophoneAndService() {
        // Both permissions start denied, so the activity has to request each one.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answer(activity, false))
                // Nothing is started after notifications are refused; the app goes on to ask for
                // the microphone, and granting it is what starts SipService.
                assertNull(shadowOf(app).nextStartedService)
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answer(activity, true))
                assertEquals(ComponentName(app, SipService::class.java), shadowOf(app).nextStartedService.component)
            }
        }
    }

    @Test
    fun configSyncRegistersAgainOnlyWhenSipSettingsChange() = runBlocking {
        // The manager is initialised directly, with no activity, so sincronizar works on a live
        // core.
        LinphoneManager.initialize(app)
        assertTrue(ConfigSyncManager.sincronizar(app, "22110001"))
        // The identity of the Account object is the signal: a sync with unchanged data must keep
        // it, and a changed SIP password must replace it.
        val cuenta = LinphoneManager.core!!.defaultAccount
        assertTrue(ConfigSyncManager.sincronizar(app, "22110001"))
        assertSame(cuenta, LinphoneManager.core!!.defaultAccount)

        // The original text is kept so that the finally block restores it even if the sync throws,
        // leaving sip0001 in place for other tests.
        val datos = File(Backend.dataDir, "subscribers.json").readText()
        try {
            Backend.edit("subscribers.json") { it.replace("\"sip0001\"", "\"sip0001b\"") }
            assertTrue(ConfigSyncManager.sincronizar(app, "22110001"))
        } finally {
            Backend.edit("subscribers.json") { datos }
        }
        // Registering again with sip0001b produced a new default account, and the new password was
        // stored.
        assertNotSame(cuenta, LinphoneManager.core!!.defaultAccount)
        assertEquals("sip0001b", ConfigStorage(app).password())

        // For 22110002 the sync reports false.
        assertFalse(ConfigSyncManager.sincronizar(app, "22110002"))
    }
}
