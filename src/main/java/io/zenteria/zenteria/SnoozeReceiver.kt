/*
 * Handles a snooze action: picks a delay from the "time" extra, removes the notification being
 * shown, and sets an alarm that later broadcasts the same note id and title to
 * CreateNotificationReceiver. The scheduled entry is also written to the shared preferences file
 * used by Flutter. createChannel must run before notificationManager is read, because that field
 * is only assigned there.
 */
package io.zenteria.zenteria

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.Calendar

class SnoozeReceiver : BroadcastReceiver() {
    private val channelId = "io.zenteria.zenteria"
    private val channelName = "Showing reminders"

    /**
     * Assigned only in createChannel; reading it earlier throws an
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationManager: NotificationManager

    private fun createChannel(context: Context) {
        notificationManager =
            context.getSystemService(
                Context.NOTIFICATION_SERVICE)
                    as NotificationManager
        // Notification channels are only necessary in Android O and later
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelName, importance)
            channel.description = channel.description
            // Register the channel with the notification manager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        //determine the time to remind
        var snoozeTimeMillis: Long
        val snoozeInput = intent.getStringExtra("time")
        // Only "1h" and "1d" are matched; any other value, including a missing extra, falls
        // through to one week.
        if (snoozeInput == "1h") {
            Log.d("snooze time","1 hour")
            snoozeTimeMillis = Calendar.getInstance().timeInMillis
            snoozeTimeMillis  += AlarmManager.INTERVAL_HOUR
        } else if (snoozeInput == "1d") {
            Log.d("snooze time","1 day")
            snoozeTimeMillis = Calendar.getInstance().timeInMillis
            snoozeTimeMillis  += AlarmManager.INTERVAL_DAY
        } else {
            Log.d("snooze time","1 week")
            snoozeTimeMillis = Calendar.getInstance().timeInMillis
            // 7 * 86,400,000 ms gives 604,800,000 ms ahead of now.
            snoozeTimeMillis  += 7 * AlarmManager.INTERVAL_DAY
        }
        val noteId = intent.getStringExtra("id")
        val noteTitle = intent.getStringExtra("title")
        // Defaults to 0 when the extra is absent.
        val idToCancel = intent.getIntExtra("id_to_cancel",0)
        // Must come before the cancel call, since it initializes notificationManager.
        createChannel(context)
        notificationManager.cancel(idToCancel)
        val snoozeIntent = Intent(context, CreateNotificationReceiver::class.java)
        snoozeIntent.putExtra("id",noteId)
        snoozeIntent.putExtra("title",noteTitle)

        // Milliseconds become whole seconds, e.g. 1,700,000,000,500 becomes 1,700,000,000.
        val snoozeTimeShort = (snoozeTimeMillis/1000).toInt()
        // Keeps the id part before the first underscore, e.g. "12_abc" yields "12", then adds the
        // new time and the title.
        val idToSchedule = "${noteId.substringBefore("_")}_${snoozeTimeShort}_t:${noteTitle}"
        Log.d("newId",idToSchedule)
        // The request code is this string's hash, so scheduling the same string again reuses the
        // PendingIntent and FLAG_UPDATE_CURRENT replaces its extras.
        val pendingIntent = PendingIntent.getBroadcast(context,idToSchedule.hashCode(),snoozeIntent,PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            snoozeTimeMillis,
            pendingIntent
        )

        val sharedPreference =  context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        var editor = sharedPreference.edit()
        // The "flutter." prefix matches how Flutter's shared_preferences plugin names its keys.
        editor.putString("flutter.snoozed_${idToSchedule.hashCode()}", idToSchedule)
        editor.apply()
    }
}
