package bo.cotel.sipwisemobile

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import bo.cotel.sipwisemobile.storage.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What Android does before the app's first activity: the backend stand-in is reachable, the
 * manifest's startup provider runs (it initialises WorkManager), and the user has granted the
 * permissions that MainActivity asks for; the device has an ANDROID_ID. Static singletons that
 * hold the previous test's Application (one per process on a device) are dropped.
 */
class AppStart(private val permissions: Boolean = true) : ExternalResource() {
    override fun before() {
        Backend.url
        val factory = ViewModelProvider.AndroidViewModelFactory::class.java
        for (cls in listOf(AppInitializer::class.java, WorkManagerImpl::class.java, factory)) {
            for (name in listOf("sInstance", "sDefaultInstance", "sDelegatedInstance", "_instance")) {
                runCatching { cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
            }
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "bo.cotel.sipwisemobile.androidx-startup")
        val app = ApplicationProvider.getApplicationContext<Application>()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        // The DataStore outlives Robolectric's Application in this JVM: start with nothing stored.
        runBlocking { AppPreferences.clearSession(app) }
        if (permissions) {
            shadowOf(app)
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        }
    }

    companion object {
        const val DEVICE_ID = "a1b2c3d4e5f60708"
    }
}
