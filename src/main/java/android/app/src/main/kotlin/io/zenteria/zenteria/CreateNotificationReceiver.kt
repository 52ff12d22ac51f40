/*
 * Posts the reminder notification when a reminder alarm fires. onReceive reads the id and title
 * extras and returns early for monthly ids whose day of month is not today. It then makes sure the
 * notification channel exists and builds a notification that opens MainActivity and carries three
 * snooze actions aimed at SnoozeReceiver. The notification id and every request code come from the
 * hash of the reminder id, so a given reminder maps to the same notification each time.
 * notificationManager is set in createNotificationChannel, which has to run before the final
 * notify call.
 */
package io.zenteria.zenteria

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Calendar

class CreateNotificationReceiver : BroadcastReceiver() {
    /**
     * Assigned in createNotificationChannel on each onReceive that gets past the monthly check.
     */
    lateinit var notificationManager: NotificationManager
    lateinit var builder: NotificationCompat.Builder
    private val channelId = "io.zenteria.zenteria"
    private val channelName = "Showing reminders"

    /**
     * Channels exist only from Android O, so on older versions only the manager is fetched.
     * Registering the same channel id on later calls does not create a duplicate channel.
     */
    private fun createNotificationChannel(context: Context) {
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = description
            }

            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {

        // Every sender shown here sets the id extra; a broadcast without it makes the !! throw.
        val id = intent.getStringExtra("id")!!

        val noteTitle = intent.getStringExtra("title")

        val parts = id.split("_")

        // If this is a monthly reminder, check if the day of the month is correct
        if (id.contains("_monthly_")) {
            Log.d("alarm type", "monthly")
            // For monthly ids the day of month sits at index 3 of the underscore split. For
            // example, "n1_1000_monthly_15_t:Rent" gives 15.
            val dayOfMonth = parts[3].toInt()
            Log.d("day of month from id",dayOfMonth.toString())

            var calendar = Calendar.getInstance()
            val today = calendar.get(Calendar.DAY_OF_MONTH)
            Log.d("day of month today",today.toString())

            // The alarm for a monthly reminder repeats daily, so this comparison is what limits
            // the notification to one day a month.
            if (today != dayOfMonth) {
                Log.d("trigger", "skipping")
                return
            }
            Log.d("trigger", "activating")
        }


        createNotificationChannel(context)





        // Tapping the notification opens MainActivity.
        val notificationIntent = Intent(context, MainActivity::class.java)

        // The request code id.hashCode() does not clash with the alarm's broadcast PendingIntent
        // because this one targets an activity.
        val resultPendingIntent = PendingIntent.getActivity(
            context,
            id.hashCode(),
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )


        // Create a new intent.
        val snoozeIntentOneHour = Intent(context, SnoozeReceiver::class.java)


        snoozeIntentOneHour.putExtra("time", "1h")
        snoozeIntentOneHour.putExtra("id", id)
        snoozeIntentOneHour.putExtra("title", noteTitle)
        // id_to_cancel carries the same id.hashCode() value that notify uses below as the
        // notification id.
        snoozeIntentOneHour.putExtra("id_to_cancel", id.hashCode())

        // Create the pending intent with the new intent.
        val pendingIntentOneHour = PendingIntent.getBroadcast(
            context,
            (id.plus("_1h")).hashCode(),
            snoozeIntentOneHour,
            0
        )

        // Create a new intent for one day.
        val snoozeIntentOneDay = Intent(context, SnoozeReceiver::class.java)


        snoozeIntentOneDay.putExtra("time", "1d")
        snoozeIntentOneDay.putExtra("id", id)
        snoozeIntentOneDay.putExtra("title", noteTitle)
        snoozeIntentOneDay.putExtra("id_to_cancel", id.hashCode())

        // Create the pending intent with the new intent.
        val pendingIntentOneDay = PendingIntent.getBroadcast(
            context,
            (id.plus("_1d")).hashCode(),
            snoozeIntentOneDay,
            0
        )

        // Create a new intent for one week.
        val snoozeIntentOneWeek = Intent(context, SnoozeReceiver::class.java)


        snoozeIntentOneWeek.putExtra("time", "1w")
        snoozeIntentOneWeek.putExtra("id", id)
        snoozeIntentOneWeek.putExtra("title", noteTitle)
        snoozeIntentOneWeek.putExtra("id_to_cancel", id.hashCode())

        // Create the pending intent with the new intent.
        val pendingIntentOneWeek = PendingIntent.getBroadcast(
            context,
            (id.plus("_1w")).hashCode(),
            snoozeIntentOneWeek,
            0
        )




        // A fresh builder is made on every receive, so no settings carry over from an earlier
        // notification.
        builder = NotificationCompat.Builder(context, channelId)

        builder
            .setContentTitle(noteTitle)
            .setSmallIcon(R.drawable.small_icon_notification)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.mipmap.ic_launcher
                )
            )
            .setContentIntent(resultPendingIntent)
            .addAction(R.mipmap.ic_launcher, "Snooze 1 hour", pendingIntentOneHour)
            .addAction(R.mipmap.ic_launcher, "Snooze 1 day", pendingIntentOneDay)
            .addAction(R.mipmap.ic_launcher, "Snooze 1 week", pendingIntentOneWeek)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)

        Log.d("Id set", id.hashCode().toString());

        // Posting under id.hashCode() replaces any notification already shown for the same
        // reminder id.
        notificationManager.notify(id.hashCode(), builder.build())
    }
}
