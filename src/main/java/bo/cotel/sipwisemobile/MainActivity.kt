/*
 * Runs the activity that prepares the device and then chooses the first screen. On creation it
 * schedules and cleans up background work and opens several system settings pages. It then runs a
 * chain of permission prompts that ends by starting SipService once microphone access is granted.
 * The UI picks a spinner, MainScreen or the registration screen from a three-state flag. That flag
 * stays null until the startup update check and, for a registered user, the configuration sync
 * finish. A dialog that cannot be dismissed offers a newer version, taken from that check or from
 * an update stored in preferences, and drives its download and install.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import bo.cotel.sipwisemobile.data.model.AppVersionResponse
import bo.cotel.sipwisemobile.service.PhoneBookSyncManager
import bo.cotel.sipwisemobile.service.SipService
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.storage.ConfigStorage
import bo.cotel.sipwisemobile.sync.ConfigSyncManager
import bo.cotel.sipwisemobile.sync.ConfigSyncScheduler
import bo.cotel.sipwisemobile.ui.MainScreen
import bo.cotel.sipwisemobile.update.SelfUpdateManager
import bo.cotel.sipwisemobile.viewmodel.LoginRequestState
import bo.cotel.sipwisemobile.viewmodel.LoginViewModel
import kotlinx.coroutines.launch

/**
 * Activity whose launchers are registered as field initializers, because registerForActivityResult
 * must be called before the activity reaches STARTED. The two launchers form a chain:
 * notifications first, then the microphone.
 */
class MainActivity : ComponentActivity() {
    private var fullScreenSettingsRequested = false
    /**
     * The result callback ignores whether notifications were granted and moves on to the
     * microphone step either way. A refusal here therefore does not by itself keep SipService from
     * starting.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            requestMicrophoneOrStartService()
        }

    /**
     * Opens the system prompt for exempting this package from battery optimizations only when it
     * is not already exempt. Any exception from startActivity, such as no activity handling the
     * action, is swallowed so that startup continues.
     */
    private fun requestBatteryOptimizationExemption() {

        val powerManager =
            getSystemService(PowerManager::class.java)

        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {

            try {
                val intent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )

                startActivity(intent)

            } catch (_: Exception) {
            }
        }
    }
    /**
     * Starts SipService only on a grant. A refusal leaves the service stopped, with no further
     * prompt until onCreate runs again.
     */
    private val microphonePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                startSipService()
            }
        }

    /**
     * Under the platform's foreground service rules, a service started this way must call
     * startForeground soon after starting; that call belongs to SipService.
     */
    private fun startSipService() {

        val serviceIntent = Intent(this, SipService::class.java)

        startForegroundService(serviceIntent)
    }

    /**
     * Second step of the startup permission chain, reached from onCreate or from the notification
     * callback. An already granted RECORD_AUDIO starts the service at once; otherwise the system
     * prompt is shown and microphonePermissionLauncher decides.
     */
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

    /**
     * Acts only on Android 14 (UPSIDE_DOWN_CAKE) and later. When canUseFullScreenIntent reports no
     * access, it opens that settings page for this package; on older versions nothing happens.
     */
    private fun checkFullScreenIntentPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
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

    /**
     * When installs from this package are not allowed yet, opens the unknown-sources settings page
     * for it. A failure to open that screen is swallowed.
     */
    private fun requestInstallPackagesPermission() {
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

    /**
     * Every step runs on each creation, including recreation after a configuration change. The
     * three settings helpers do not wait for a result, so their screens can open above this
     * activity while the permission prompts and composition go on beneath them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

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
            // The microphone step is chained after this prompt through the launcher callback, so
            // the two permission requests are never shown at the same time.
            notificationPermissionLauncher.launch(
                Manifest.permission.POST_NOTIFICATIONS
            )
        } else {
            requestMicrophoneOrStartService()
        }

        ConfigStorage(this)

        // Runs in lifecycleScope, which is cancelled when the activity is destroyed. A sync cut
        // short by recreation is started again by the next onCreate.
        lifecycleScope.launch {

            PhoneBookSyncManager(application).sync()
        }

        setContent {

            // null shows the spinner, true the main screen and false the registration screen. Held
            // with remember, it goes back to null when the activity is recreated, and the startup
            // effect then runs again.
            var registrado by remember { mutableStateOf<Boolean?>(null) }

            var actualizacionDisponible by remember {
                mutableStateOf<AppVersionResponse?>(null)
            }

            // Reads false until the preference flow emits. The stored-update effect therefore
            // first runs with false and returns, then runs again once a true value arrives.
            val actualizacionPendiente by
            AppPreferences.actualizacionPendienteFlow(this@MainActivity)
                .collectAsState(initial = false)

            // True while a download is running. It hides the confirm button and shows the progress
            // row, so a second download cannot be started during the first.
            var descargandoActualizacion by remember {
                mutableStateOf(false)
            }

            // Set when no APK comes back or the installer cannot be started. It turns the button
            // label to REINTENTAR and the body to the connection error, and is cleared at the
            // start of each attempt.
            var errorActualizacion by remember {
                mutableStateOf(false)
            }

            // Scope of this composition, used by the click handlers to launch the download and the
            // registration flag writes. It is cancelled when this content leaves composition.
            val scope = rememberCoroutineScope()

            // Registration is read only after the update check returns, and a registered user's
            // configuration is synced before the screen is chosen, so the loading spinner stays up
            // for both. A slow or failing lookup delays the main or registration screen by the
            // same time.
            LaunchedEffect(Unit) {

                // A failed or empty check keeps a dialog already built from the stored pending
                // update.
                actualizacionDisponible =
                    SelfUpdateManager.buscarActualizacion(this@MainActivity) ?: actualizacionDisponible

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

                val registradoGuardado =
                    AppPreferences.isRegistered(this@MainActivity)

                if (registradoGuardado) {

                    val telefonoLocal =
                        AppPreferences.getTelefono(this@MainActivity)

                    // A stored registration with a blank phone skips the sync but still opens the
                    // main screen.
                    if (telefonoLocal.isNotBlank()) {

                        ConfigSyncManager.sincronizar(
                            this@MainActivity,
                            telefonoLocal
                        )
                    }
                }

                // Set after the sync, so a registered user's main screen opens on synced settings.
                registrado = registradoGuardado
            }

            // Builds the update dialog from an update recorded in preferences. It reruns whenever
            // the pending flag changes and runs alongside the startup effect, not after it. The
            // early return below keeps a dialog that is already set from being replaced.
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

                // Installed version code: longVersionCode from Android 9 (P) on, and the
                // deprecated int versionCode widened to Long before that.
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

                // Only a strictly newer stored code counts. For example, pending 42 against
                // installed 41 goes on to the field checks. Pending 41 against installed 41 counts
                // as already installed and the stored record is cleared.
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

                    // A newer code with a blank name or download URL is neither shown nor cleared.
                    // The record stays stored and is checked again the next time this effect runs.
                    if (versionCodePendiente > 0 &&
                        versionName.isNotBlank() &&
                        downloadUrl.isNotBlank()
                    ) {

                        actualizacionDisponible =
                            AppVersionResponse(
                                available = true,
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

                    // Removes the stored pending update, because its code is not newer than the
                    // installed one.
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

            // AlertDialog draws in its own window, above whichever branch of the when below is
            // shown. onDismissRequest does nothing and there is no dismiss button, so back presses
            // and outside taps leave it open. Nothing in this file sets actualizacionDisponible
            // back to null.
            if (actualizacionDisponible != null) {

                // Local non-null copy used by the click handler and the body, so later writes to
                // the state do not change the update being downloaded.
                val actualizacion = actualizacionDisponible!!

                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {

                        if (!descargandoActualizacion) {

                            Button(
                                onClick = {

                                    scope.launch {

                                        // Both flags are set before the download starts, so the
                                        // next recomposition hides the button and shows progress
                                        // rather than an old error.
                                        descargandoActualizacion = true
                                        errorActualizacion = false

                                        val apk =
                                            SelfUpdateManager.descargarActualizacion(
                                                this@MainActivity,
                                                actualizacion
                                            )

                                        // Cleared before the outcome is checked, so the button
                                        // comes back after a failure and also after an install
                                        // that started. A null APK or a false result from
                                        // instalarActualizacion marks an error, which shows the
                                        // retry label.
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
                                    actualizacion.notes
                                )
                            }

                            Spacer(
                                modifier = Modifier.height(16.dp)
                            )

                            // Exactly one status line is shown: progress while downloading,
                            // otherwise the error text, otherwise the mandatory-update notice.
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

            // Only one branch is drawn, and changing the flag swaps the whole screen. The null
            // branch covers the time the startup effect spends on the update check and the config
            // sync.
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
                    // Logout path: the stored flag is written as false before the state changes,
                    // so the registration screen appears only after that call returns.
                    MainScreen {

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

                    // Same pattern as the branch above, but with true. SIPWiseScreen stores the
                    // phone before calling this, so the phone is saved before the registered flag.
                    SIPWiseScreen {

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

/**
 * Registration screen: the user enters a phone number, accepts the terms and requests access
 * through LoginViewModel. The model's requestState sets the layout. INITIAL and REJECTED allow
 * editing and show the request button, PENDING shows a spinner with cancel, and TIMEOUT offers
 * retry or cancel. Every approval path saves the phone with AppPreferences.setTelefono and then
 * calls onRegistered.
 */
@Composable
fun SIPWiseScreen(
    onRegistered: () -> Unit
) {

    // viewModel() takes the instance from the nearest ViewModelStoreOwner, here the activity, so
    // the model outlives recreation. The remembered fields below do not, and the phone is refilled
    // from the stored pending number on each new composition.
    val model: LoginViewModel = viewModel()
    val scope = rememberCoroutineScope()

    val context = LocalContext.current

    var telefono by remember { mutableStateOf("") }
    // Must be true, set by the checkbox or by the terms dialog, before the request button is
    // enabled.
    var termsAccepted by remember { mutableStateOf(false) }
    var showTerms by remember { mutableStateOf(false) }

    // Restaura una solicitud pendiente guardada
    LaunchedEffect(Unit) {

        // A non-blank stored pending number goes back into the field and lets the model resume
        // that request. A blank one leaves the screen in its fresh state.
        val pendingTelefono =
            AppPreferences.getPendingTelefono(context)

        if (pendingTelefono.isNotBlank()) {
            telefono = pendingTelefono
            model.restorePending()
        }
    }

    // Keyed on the state, so it runs after each change. On REJECTED the number is cleared for a
    // new entry, while termsAccepted keeps its value.
    LaunchedEffect(model.requestState) {
        if (model.requestState == LoginRequestState.REJECTED) {
            telefono = ""
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.cotel_logo),
            contentDescription = "Telecom Ejemplo",
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .height(110.dp),
            contentScale = ContentScale.Fit
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Anything that is not a digit is dropped, so typing "12 34-5" leaves "12345". The field
        // is read-only while a request is PENDING or TIMEOUT.
        OutlinedTextField(
            value = telefono,
            onValueChange = { input -> telefono = input.filter { it.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            enabled = model.requestState == LoginRequestState.INITIAL || model.requestState == LoginRequestState.REJECTED,
            label = { Text("Número de teléfono") },
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = Color(0xFF616161),
                disabledContainerColor = Color(0xFFEEEEEE),
                cursorColor = Color(0xFFF58220),
                focusedBorderColor = Color(0xFFF58220),
                unfocusedBorderColor = Color(0xFFBDBDBD),
                disabledBorderColor = Color(0xFFE0E0E0),
                focusedLabelColor = Color(0xFFF58220)
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = termsAccepted,
                onCheckedChange = { termsAccepted = it },
                enabled = model.requestState == LoginRequestState.INITIAL ||
                        model.requestState == LoginRequestState.REJECTED,
                colors = CheckboxDefaults.colors(
                    checkedColor = Color(0xFFF58220),
                    uncheckedColor = Color(0xFF9E9E9E),
                    checkmarkColor = Color.White
                )
            )

            // Tapping the label opens the terms dialog instead of toggling the box; accepting in
            // that dialog ticks it.
            Text(
                text = "He leído y acepto los Términos y Condiciones de uso",
                modifier = Modifier
                    .weight(1f)
                    .clickable { showTerms = true },
                color = Color(0xFF616161),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        if (model.requestState == LoginRequestState.INITIAL ||
            model.requestState == LoginRequestState.REJECTED
        ) {
            // login returns true only for an immediate approval. Otherwise the model's estado
            // decides. "pendiente", in any letter case, starts polling whose success callback
            // saves the phone and calls onRegistered. Any other value just returns and leaves the
            // screen to follow requestState.
            Button(
                onClick = {
                    if (telefono.isBlank()) return@Button

                    scope.launch {
                        val approved = model.login(context, telefono)

                        if (!approved) {
                            // Si la solicitud queda pendiente, se consulta hasta su aprobación
                            if (model.estado.equals("pendiente", ignoreCase = true)) {
                                model.startPolling(context, telefono) {
                                    // Saving and notifying are launched in the screen scope, which
                                    // is cancelled if this screen leaves composition first.
                                    scope.launch {
                                        AppPreferences.setTelefono(context, telefono)
                                        onRegistered()
                                    }
                                }
                            }
                            return@launch
                        }

                        // The phone is saved before onRegistered, so MainActivity finds it for the
                        // configuration sync at its next startup.
                        AppPreferences.setTelefono(context, telefono)
                        onRegistered()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = telefono.isNotBlank() && termsAccepted,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFF58220),
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFFE0E0E0),
                    disabledContentColor = Color(0xFF9E9E9E)
                )
            ) {
                Text(
                    text = "Solicitar acceso",
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(modifier = Modifier.height(22.dp))

        // PENDING and TIMEOUT share one label, and REJECTED has its own. In every other state the
        // model's estado text is shown as it is.
        val statusMessage = when (model.requestState) {
            LoginRequestState.PENDING,
            LoginRequestState.TIMEOUT -> "Solicitud pendiente"
            LoginRequestState.REJECTED -> "Solicitud rechazada"
            else -> model.estado
        }

        val statusColor = when (model.requestState) {
            LoginRequestState.PENDING,
            LoginRequestState.TIMEOUT -> Color(0xFFF58220)
            LoginRequestState.REJECTED -> Color(0xFFC62828)
            else -> Color(0xFF616161)
        }

        Text(
            text = statusMessage,
            color = statusColor,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )

        // Cancel stops polling through the model and clears both inputs, so a new request needs
        // the number and the terms again.
        if (model.requestState == LoginRequestState.PENDING) {
            Spacer(modifier = Modifier.height(20.dp))

            CircularProgressIndicator(
                modifier = Modifier.size(42.dp),
                color = Color(0xFFF58220),
                strokeWidth = 3.dp
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Esperando aprobación...",
                color = Color(0xFF757575),
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(modifier = Modifier.height(24.dp))

            OutlinedButton(
                onClick = {
                    model.cancelPolling(context)
                    telefono = ""
                    termsAccepted = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color(0xFF616161)
                ),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFBDBDBD))
            ) {
                Text("Cancelar")
            }
        }

        // Retry polls again with the number still in the field. The field was only locked, not
        // cleared, during the wait, and success follows the request button's path.
        if (model.requestState == LoginRequestState.TIMEOUT) {
            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = "La espera se interrumpió. Puedes reintentar la consulta.",
                color = Color(0xFF757575)
            )

            Spacer(modifier = Modifier.height(20.dp))

            Button(
                onClick = {
                    model.retryPolling(context, telefono) {
                        scope.launch {
                            AppPreferences.setTelefono(context, telefono)
                            onRegistered()
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFF58220),
                    contentColor = Color.White
                )
            ) {
                Text("Reintentar")
            }

            Spacer(modifier = Modifier.height(12.dp))

            Button(
                onClick = {
                    model.cancelPolling(context)
                    telefono = ""
                    termsAccepted = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Cancelar")
            }
        }

    }

    // Aceptar ticks the checkbox and closes the dialog; Cerrar and outside taps only close it. The
    // text is a raw string, so its line breaks and leading dashes are shown exactly as written.
    if (showTerms) {
        AlertDialog(
            onDismissRequest = { showTerms = false },
            title = { Text("Términos y Condiciones de uso") },
            text = {
                val aviso =
"""
-Los datos de acceso (login y contraseña) son personales e intransferibles por lo tanto no deben ser divulgadas a otras personas,
cada usuario es responsable de proteger y usar de manera correcta sus credenciales de acceso.

-Esta aplicación se utiliza únicamente para comunicaciones internas y autorizadas entre usuarios registrados de Telecom Ejemplo.

-El uso de esta aplicación debe realizarse de forma correcta, evitando el envío de mensajes ofensivos, amenazantes o abusivos a otros usuarios autorizados de la aplicación,
así como bromas o cualquier comportamiento que afecte el uso normal de la plataforma.

-Cualquier abuso, consulta o intento de acceso no autorizado será registrado y podrá generar las acciones internas correspondientes por parte de Telecom Ejemplo.

-Aunque se realizan pruebas constantes para garantizar el buen funcionamiento, no se puede asegurar que la aplicación esté completamente libre de errores o problemas técnicos.

-Telecom Ejemplo no se responsabiliza por fallos en el servicio, pérdida de información o problemas de conectividad que puedan presentarse durante el uso de la plataforma.

-El uso de esta aplicación en redes Wi-Fi externas debe realizarse bajo responsabilidad del usuario, considerando posibles inconvenientes en el servicio.

Al registrarse e ingresar a la aplicación usted declara aceptar las condiciones descritas arriba por lo tanto el hecho de ingresar a la aplicacion significa
que usted comprende y acepta usar la aplicación bajo estas reglas.

"""
                Text(aviso)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        termsAccepted = true
                        showTerms = false
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color(0xFFF58220)
                    )
                ) {
                    Text("Aceptar")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showTerms = false },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color(0xFF616161)
                    )
                ) {
                    Text("Cerrar")
                }
            }
        )
    }

}
