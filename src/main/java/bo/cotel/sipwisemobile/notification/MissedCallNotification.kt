/*
 * Posts a missed-call notification that shows the number and opens MainActivity when tapped,
 * creating its channel at default importance first.
 */
package bo.cotel.sipwisemobile.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import bo.cotel.sipwisemobile.MainActivity
import bo.cotel.sipwisemobile.R

object MissedCallNotification {
    private const val CHANNEL_ID = "missed_calls"

    fun show(context: Context, number: String) {
        val manager = context.getSystemService(NotificationManager::class.java)

        // Creating a channel that already exists is allowed, so this can run on every call.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Llamadas perdidas",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )

        // Brings the existing MainActivity task to the front, as the service notification does.
        val intent = Intent(context, MainActivity::class.java).apply {
            // If MainActivity is already on top, it receives the intent instead of a new instance
            // being created.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every missed-call notification share one
        // PendingIntent to MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setAutoCancel removes the notification once the user taps it.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Llamada perdida")
            .setContentText(number)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // A new id per call, so each missed call keeps its own notification.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
