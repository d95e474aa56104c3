/*
 * Posts high-importance alerts that open MainActivity when tapped. showProactiveAlert creates the
 * channel, checks the notification permission, builds the tap intent and notification, and posts
 * it. It returns whether the notification was posted.
 */
package com.example.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R

object EdgeOpsNotificationHelper {
    /**
     * Public so code outside this object can refer to the channel; the builder below posts to it
     * by this id.
     */
    const val CHANNEL_ID = "edgeops_urgent_alerts"
    private const val CHANNEL_NAME = "Urgent Ops Alerts & Copilot"
    private const val CHANNEL_DESC = "Proactive CalmDuty briefings and urgent Slack alerts"

    /**
     * Calling this with an existing id updates the channel's name and description instead of
     * adding a second channel, so it can run before every alert.
     */
    fun ensureChannel(context: Context) {
        // SDK_INT >= 26
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = CHANNEL_DESC
            enableVibration(true)
        }
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    fun hasPermission(context: Context): Boolean {
        // Before API 33 there is no runtime notification permission, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Posting again with the same notificationId replaces the earlier notification that has that
     * id.
     */
    fun showProactiveAlert(
        context: Context,
        title: String,
        body: String,
        notificationId: Int = 1001
    ): Boolean {
        // The channel is created before the permission check, so it exists even when false is
        // returned.
        ensureChannel(context)
        if (!hasPermission(context)) {
            return false
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK allows the launch from a non-activity context; CLEAR_TOP removes activities
            // above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val pendingFlags =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // notificationId doubles as the request code, so each id gets its own PendingIntent, and
        // UPDATE_CURRENT updates one that already matches.
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, pendingFlags)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        return try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
            true
        } catch (e: SecurityException) {
            false
        }
    }
}
