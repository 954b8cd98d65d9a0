package com.lw.pls.smartphonelocator.bakground

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.lw.pls.smartphonelocator.R

/**
 * The one notification shared by the app's foreground services. They all post it under
 * the same id, so the user sees a single entry however many services run.
 */
object ForegroundServicesNotification {

    const val notificationId = 1001
    private const val channelId = "foreground_services"

    fun getNotification(context: Context): Notification {
        // Channels exist from API 26; re-creating an existing channel is a no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }

        return NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .build()
    }
}
