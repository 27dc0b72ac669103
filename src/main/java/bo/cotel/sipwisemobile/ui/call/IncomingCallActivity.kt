/*
 * Shows CallScreen over the lock screen for an incoming call and wakes the display, then closes
 * itself once LinphoneManager reports the call ended, failed or went idle. onCreate turns the
 * screen on, draws the UI and registers the state listener. onDestroy releases the wake lock and
 * removes that same listener, so the listener must stay one stored lambda.
 */
package bo.cotel.sipwisemobile.ui.call

import android.os.Build
import android.os.Bundle
import android.os.PowerManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.model.PhoneState

class IncomingCallActivity : ComponentActivity() {

    /**
     * Acquired only on API 27 and newer; it stays null on older devices and is cleared in
     * onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private val phoneStateListener: (PhoneState) -> Unit = { state ->
        if (state == PhoneState.ENDED || state == PhoneState.ERROR || state == PhoneState.IDLE) {
            // Posts finish() to the UI thread, where Activity lifecycle calls belong.
            runOnUiThread { finish() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            
            // Adquirir WakeLock manualmente como respaldo
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK or 
                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "COTEL:IncomingCall"
            )
            // The 3000 ms timeout lets the lock lapse by itself; FLAG_KEEP_SCREEN_ON then keeps
            // the screen lit while this window shows.
            wakeLock?.acquire(3000)
            
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        setContent {
            // Fondo completo
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF1A237E))
            ) {
                CallScreen()
            }
        }

        LinphoneManager.addPhoneStateListener(phoneStateListener)
    }

    override fun onDestroy() {
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        wakeLock = null
        LinphoneManager.removePhoneStateListener(phoneStateListener)
        super.onDestroy()
    }
}
