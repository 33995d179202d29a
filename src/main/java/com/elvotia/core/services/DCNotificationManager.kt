/*
 * Registers one notification channel for update messages and posts notifications to it. On Android
 * 8 and later, init has to run before sendUpdateNotification, because notifications posted to a
 * channel id the system does not know are not shown. Both functions use the literal
 * "update_channel_id", which must stay identical in the two places.
 */
package com.elvotia.core.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.elvotia.core.R

import kotlin.jvm.JvmStatic

object DCNotificationManager {

    @JvmStatic
    fun init(context: Context) {
        // Channels exist only from Android 8. Re-creating an existing channel id only updates its
        // name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "update_channel_id"
            val name = context.getString(R.string.channel_update_name)
            val descriptionText = context.getString(R.string.channel_update_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * priority takes effect only below Android 8; on later versions the channel importance
     * decides. Posting again with the same notificationId replaces the earlier notification, and
     * auto-cancel removes it when tapped.
     */
    fun sendUpdateNotification(context: Context,
                               notificationId: Int,
                               title: CharSequence,
                               text: CharSequence,
                               priority: Int = NotificationCompat.PRIORITY_DEFAULT,
                               intent: PendingIntent? = null) {

        val builder = NotificationCompat.Builder(context, "update_channel_id")
                .setSmallIcon(R.drawable.da_icon)
                .setPriority(priority)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
        intent?.let {
            builder.setContentIntent(intent)
        }

        with(NotificationManagerCompat.from(context)) {
            // notificationId is a unique int for each notification that you must define
            notify(notificationId, builder.build())
        }

    }


}
