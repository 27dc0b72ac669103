/*
 * Posts and removes the ongoing notification for an incoming call; both its tap and its
 * full-screen intent open IncomingCallActivity.
 */
package bo.cotel.sipwisemobile.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import bo.cotel.sipwisemobile.R
import bo.cotel.sipwisemobile.ui.call.IncomingCallActivity

object IncomingCallNotification {
    private const val CHANNEL_ID = "incoming_call"
    /**
     * A fixed id, so a second show replaces the first notification and dismiss removes it.
     */
    private const val NOTIFICATION_ID = 1002

    fun show(context: Context, number: String) {
        val manager = context.getSystemService(NotificationManager::class.java)

        // High importance lets the full-screen intent open the call screen over the lock screen.
        // The channel is silent because AudioController already rings.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Llamadas entrantes",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { setSound(null, null) }
        )

        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a context that is not an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on each call, and
        // FLAG_IMMUTABLE keeps other apps from changing it.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ongoing, so the user cannot swipe it away; dismiss is what clears it.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Llamada entrante")
            .setContentText(number)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()

        manager.notify(NOTIFICATION_ID, notification)
    }

    fun dismiss(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }
}
