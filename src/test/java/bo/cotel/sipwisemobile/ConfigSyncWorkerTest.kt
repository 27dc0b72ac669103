/*
 * Runs ConfigSyncWorker through WorkManager under Robolectric and checks what a sync leaves in
 * AppPreferences, ConfigStorage and the LinphoneManager account, using the Backend's JSON data
 * files. Each test edits only the data it needs and writes the original text back in a finally
 * block. tearDown logs out of Linphone and clears the session, so the next test starts with no
 * stored number and no account. runWorker is the shared driver: it enqueues one request, pumps the
 * main looper until the work has finished or is waiting to retry, and then cancels it.
 */
package bo.cotel.sipwisemobile

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.storage.ConfigStorage
import bo.cotel.sipwisemobile.sync.ConfigSyncWorker
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ConfigSyncWorkerTest {
    @get:Rule
    val start = AppStart()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is the download URL a stored release is expected to carry. It is built from
     * Backend.url, so the assertions follow whatever host the Backend serves on.
     */
    private val apkUrl get() = Backend.url + "apk/cotel-1.apk"

    @After
    fun tearDown() {
        LinphoneManager.logout()
        runBlocking { AppPreferences.clearSession(app) }
    }

    // Enqueued through the app's WorkManager; returns once it finished or was sent back to retry.
    private fun runWorker(): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        val request = OneTimeWorkRequest.from(ConfigSyncWorker::class.java)
        workManager.enqueue(request)
        // The wall-clock budget is ten seconds. Once it passes, the check below fails the test and
        // reports the state the work was stuck in.
        val limit = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs everything queued on Robolectric's paused main looper before each poll, so
            // callbacks posted there can move the work forward.
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfoById(request.id).get()!!
            // A new request is ENQUEUED with a runAttemptCount of 0. ENQUEUED with a count above 0
            // therefore means the worker already ran once and asked to retry.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) {
                // Cancelling here keeps a scheduled retry from running later, during another
                // runWorker call or another test.
                workManager.cancelWorkById(request.id)
                return info
            }
            check(System.currentTimeMillis() < limit) { "worker still ${info.state}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun workerSyncsStoredNumberAndStoresNewerRelease() {
        // Linphone is initialised before the sync so that the sync has a core to add an account
        // to; the last assertion reads core!!.defaultAccount.
        LinphoneManager.initialize(app)
        runBlocking {
            AppPreferences.setTelefono(app, "22110001")
            // The device is stored as inactive so that the isDeviceActivo assertion below proves
            // the sync switched it on.
            AppPreferences.setDeviceActivo(app, false)
        }
        // The original text is kept so that the finally block restores release.json even if the
        // worker or an assertion fails.
        val datos = File(Backend.dataDir, "release.json").readText()
        try {
            // version_code is raised to 2 so that the served release counts as newer and the
            // worker stores it, as the version name, URL and code checks below confirm.
            Backend.edit("release.json") { JSONObject(it).put("version_code", 2).put("version_name", "2.0").toString() }
            assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        } finally {
            Backend.edit("release.json") { datos }
        }
        runBlocking {
            assertTrue(AppPreferences.isTraficoVialHabilitado(app) && AppPreferences.isOttHabilitado(app))
            assertTrue(AppPreferences.isDeviceActivo(app))
            // The stored content host is Backend.url with its trailing slash removed.
            assertEquals(listOf(Backend.url.trimEnd('/'), "ana", "tv0001"), listOf(AppPreferences.getContenidoHost(app),
                AppPreferences.getContenidoUsuario(app), AppPreferences.getContenidoPassword(app)))
            assertEquals(listOf("2.0", apkUrl), listOf(AppPreferences.getActualizacionVersionName(app),
                AppPreferences.getActualizacionDownloadUrl(app)))
            assertEquals(2, AppPreferences.getActualizacionVersionCode(app))
        }
        // The account's identity username is the number set before the run, "22110001".
        assertEquals("sip0001", ConfigStorage(app).password())
        assertEquals("22110001", LinphoneManager.core!!.defaultAccount!!.params.identityAddress!!.username)
    }

    @Test
    fun workerWithoutNumberFailedSyncAndReleaseNotNewer() = runBlocking {
        // A pending update is planted first, so each of the three runs can show whether the sync
        // kept it or cleared it.
        AppPreferences.setActualizacionPendiente(app, 2, "2.0", "", apkUrl)
        // With no stored number the worker still reports SUCCEEDED. It records no sync time (still
        // 0L) and leaves the pending update alone.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(0L, AppPreferences.getUltimaSincronizacion(app))
        assertEquals(2, AppPreferences.getActualizacionVersionCode(app))

        AppPreferences.setTelefono(app, "22110002")
        // For 22110002 the sync fails and the worker asks to retry: the request is ENQUEUED after
        // one attempt, and the pending update survives.
        val reintento = runWorker()
        assertEquals(WorkInfo.State.ENQUEUED to 1, reintento.state to reintento.runAttemptCount)
        assertEquals(2, AppPreferences.getActualizacionVersionCode(app))

        AppPreferences.setTelefono(app, "22110001")
        // The unedited release.json is not newer, so a successful sync clears the pending flag and
        // resets the stored version code to 0.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertFalse(AppPreferences.actualizacionPendienteFlow(app).first())
        assertEquals(0, AppPreferences.getActualizacionVersionCode(app))
    }
}
