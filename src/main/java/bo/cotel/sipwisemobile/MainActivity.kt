package bo.cotel.sipwisemobile

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import bo.cotel.sipwisemobile.data.model.AppVersionResponse
import bo.cotel.sipwisemobile.service.PhoneBookSyncManager
import bo.cotel.sipwisemobile.service.SipService
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.storage.ConfigStorage
import bo.cotel.sipwisemobile.sync.ConfigSyncManager
import bo.cotel.sipwisemobile.sync.ConfigSyncScheduler
import bo.cotel.sipwisemobile.ui.MainScreen
import bo.cotel.sipwisemobile.update.SelfUpdateManager
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private var fullScreenSettingsRequested = false
    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            // Runs whether or not notifications were granted, so a denial still leads to the
            // microphone request and service start.
            requestMicrophoneOrStartService()
        }

    private fun requestBatteryOptimizationExemption() {

        val powerManager =
            getSystemService(PowerManager::class.java)

        // The system screen is opened only while the app is still subject to battery optimization.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {

            try {
                val intent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )

                // Some devices have no handler for this screen; startActivity then throws, and the
                // exception is swallowed so onCreate goes on.
                startActivity(intent)

            } catch (_: Exception) {
            }
        }
    }
    /**
     * If the microphone is denied, the SIP service is not started during this activity creation.
     */
    private val microphonePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                startSipService()
            }
        }

    private fun startSipService() {

        val serviceIntent = Intent(this, SipService::class.java)

        // The service started this way has to call startForeground promptly, or the system stops
        // it.
        startForegroundService(serviceIntent)
    }

    private fun requestMicrophoneOrStartService() {

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startSipService()
        } else {
            microphonePermissionLauncher.launch(
                Manifest.permission.RECORD_AUDIO
            )
        }
    }

    private fun checkFullScreenIntentPermission() {
        // The level 34 check must guard canUseFullScreenIntent, which does not exist on older
        // releases; below 34 nothing is requested.
        if (Build.VERSION.SDK_INT >= 34) {
            val manager = getSystemService(NotificationManager::class.java)
            if (!manager.canUseFullScreenIntent()) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:$packageName")
                )
                startActivity(intent)
            }
        }
    }

    private fun requestInstallPackagesPermission() {
        // Installing the downloaded APK needs this grant, so the user is sent to the settings
        // screen up front.
        if (!packageManager.canRequestPackageInstalls()) {
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
                startActivity(intent)
            } catch (_: Exception) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs first, before the update check in the composition below looks for a new version.
        SelfUpdateManager.limpiarActualizacionesInstaladas(applicationContext)

        ConfigSyncScheduler.programar(applicationContext)

        requestInstallPackagesPermission()

        checkFullScreenIntentPermission()

        requestBatteryOptimizationExemption()

        // Android 13+ -> POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(
                Manifest.permission.POST_NOTIFICATIONS
            )
        } else {
            requestMicrophoneOrStartService()
        }

        ConfigStorage(this)

        // The phone book sync is tied to the activity lifecycle and is cancelled if the activity
        // is destroyed.
        lifecycleScope.launch {

            val phoneBookSyncManager =
                PhoneBookSyncManager(application)

            phoneBookSyncManager.sync()
        }

        setContent {

            // null means the stored registration state is not loaded yet; the when below shows a
            // spinner until it is.
            var registrado by remember { mutableStateOf<Boolean?>(null) }

            var actualizacionDisponible by remember {
                mutableStateOf<AppVersionResponse?>(null)
            }

            // This starts as false until the preferences flow emits, so the effect keyed on it
            // first runs with false.
            val actualizacionPendiente by
            AppPreferences.actualizacionPendienteFlow(this@MainActivity)
                .collectAsState(initial = false)

            var descargandoActualizacion by remember {
                mutableStateOf(false)
            }

            var errorActualizacion by remember {
                mutableStateOf(false)
            }

            val scope = rememberCoroutineScope()

            // Registration is read only after the update check returns, so the loading spinner
            // stays up for the whole check. A slow or failing lookup delays the main or
            // registration screen by the same time.
            LaunchedEffect(Unit) {

                actualizacionDisponible =
                    SelfUpdateManager.buscarActualizacion(this@MainActivity)

                if (actualizacionDisponible != null) {
                    Log.i(
                        "APP_UPDATE",
                        "Actualización disponible: ${
                            actualizacionDisponible?.version_name
                        } (code ${actualizacionDisponible?.version_code})"
                    )
                } else {
                    Log.i(
                        "APP_UPDATE",
                        "Aplicación actualizada. No existe una versión superior."
                    )
                }

                registrado =
                    AppPreferences.isRegistered(this@MainActivity)

                if (registrado == true) {

                    val telefonoLocal =
                        AppPreferences.getTelefono(this@MainActivity)

                    // A blank stored phone number skips the configuration sync even for a
                    // registered user.
                    if (telefonoLocal.isNotBlank()) {

                        ConfigSyncManager.sincronizar(
                            this@MainActivity,
                            telefonoLocal
                        )
                    }
                }
            }

            // Re-runs each time the pending flag changes. It does nothing while a dialog is
            // already built from the direct check, so the stored data never replaces a live
            // response.
            LaunchedEffect(actualizacionPendiente) {

                if (!actualizacionPendiente ||
                    actualizacionDisponible != null
                ) {
                    return@LaunchedEffect
                }

                val versionCodePendiente =
                    AppPreferences.getActualizacionVersionCode(
                        this@MainActivity
                    )

                // longVersionCode exists only from API 28; older releases give the int
                // versionCode, which is widened so both sides of the comparison are Long.
                val versionCodeInstalado =
                    packageManager.getPackageInfo(
                        packageName,
                        0
                    ).let { packageInfo ->

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            @Suppress("DEPRECATION")
                            packageInfo.versionCode.toLong()
                        }
                    }

                // Only a strictly newer pending code is offered. For example, pending 42 with
                // installed 42 falls to the else branch and the stale flag is cleared.
                if (versionCodePendiente > versionCodeInstalado) {

                    val versionName =
                        AppPreferences.getActualizacionVersionName(
                            this@MainActivity
                        )

                    val notas =
                        AppPreferences.getActualizacionNotas(
                            this@MainActivity
                        )

                    val downloadUrl =
                        AppPreferences.getActualizacionDownloadUrl(
                            this@MainActivity
                        )

                    // If the stored fields are incomplete (code 0, or a blank name or URL), no
                    // dialog is built and the pending flag is left as it is.
                    if (versionCodePendiente > 0 &&
                        versionName.isNotBlank() &&
                        downloadUrl.isNotBlank()
                    ) {

                        actualizacionDisponible =
                            AppVersionResponse(
                                update_available = true,
                                version_name = versionName,
                                version_code = versionCodePendiente,
                                notes = notas,
                                download_url = downloadUrl
                            )

                        errorActualizacion = false

                        Log.i(
                            "APP_UPDATE",
                            "Actualización detectada por sincronización automática: " +
                                    "$versionName (code $versionCodePendiente)"
                        )
                    }

                } else {

                    // Clearing the flag makes the flow emit false, which restarts this effect, and
                    // the early return then ends it.
                    AppPreferences.clearActualizacionPendiente(
                        this@MainActivity
                    )

                    Log.i(
                        "APP_UPDATE",
                        "Actualización pendiente descartada: " +
                                "code $versionCodePendiente ya está instalado."
                    )
                }
            }

            if (actualizacionDisponible != null) {

                // The non-null response is held in a val so the button lambda installs the same
                // version the dialog shows.
                val actualizacion = actualizacionDisponible!!

                // An empty onDismissRequest and no dismiss button mean back or outside taps cannot
                // close the dialog. The update is mandatory once shown, and the dialog is drawn
                // over whichever screen the when below selects.
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {

                        if (!descargandoActualizacion) {

                            Button(
                                onClick = {

                                    scope.launch {

                                        descargandoActualizacion = true
                                        errorActualizacion = false

                                        val apk =
                                            SelfUpdateManager.descargarActualizacion(
                                                this@MainActivity,
                                                actualizacion
                                            )

                                        // The progress state is reset before installing, so a
                                        // failed install attempt shows the error text and the
                                        // retry label rather than the spinner.
                                        descargandoActualizacion = false

                                        if (apk != null) {

                                            val instalacionIniciada =
                                                SelfUpdateManager.instalarActualizacion(
                                                    this@MainActivity,
                                                    apk
                                                )

                                            if (!instalacionIniciada) {
                                                errorActualizacion = true
                                            }

                                        } else {
                                            errorActualizacion = true
                                        }
                                    }
                                }
                            ) {
                                // After any failed download or install, the same button offers a
                                // retry.
                                Text(
                                    if (errorActualizacion) {
                                        "REINTENTAR"
                                    } else {
                                        "ACTUALIZAR"
                                    }
                                )
                            }
                        }
                    },
                    title = {
                        Text("Actualización disponible")
                    },
                    text = {

                        Column {

                            Text(
                                "Nueva versión: ${actualizacion.version_name ?: ""}"
                            )

                            if (!actualizacion.notes.isNullOrBlank()) {

                                Spacer(
                                    modifier = Modifier.height(12.dp)
                                )

                                Text(
                                    actualizacion.notes ?: ""
                                )
                            }

                            Spacer(
                                modifier = Modifier.height(16.dp)
                            )

                            if (descargandoActualizacion) {

                                Row(
                                    verticalAlignment =
                                        Alignment.CenterVertically
                                ) {

                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        strokeWidth = 3.dp
                                    )

                                    Spacer(
                                        modifier = Modifier.width(12.dp)
                                    )

                                    Text(
                                        "Descargando actualización..."
                                    )
                                }

                            } else if (errorActualizacion) {

                                Text(
                                    text =
                                        "No se pudo descargar la actualización. " +
                                                "Verifica tu conexión e inténtalo nuevamente.",
                                    color =
                                        MaterialTheme.colorScheme.error
                                )

                            } else {

                                Text(
                                    "Es necesario actualizar COTEL para continuar."
                                )
                            }
                        }
                    }
                )
            }

            // The three-way when covers loading (null), registered and unregistered.
            when (registrado) {
                null -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }

                true -> {
                    MainScreen(

                    ) {

                        // The preference is written before the state changes, so the switch back
                        // to the registration screen happens only after logout is stored.
                        scope.launch {

                            AppPreferences.setRegistered(
                                this@MainActivity,
                                false
                            )

                            registrado = false
                        }
                    }
                }

                false -> {

                    SIPWiseScreen(

                    ) {

                        // The registered flag is saved before switching, so the next launch opens
                        // the main screen directly.
                        scope.launch {

                            AppPreferences.setRegistered(
                                this@MainActivity,
                                true
                            )

                            registrado = true
                        }
                    }
                }
            }
        }
    }
}
