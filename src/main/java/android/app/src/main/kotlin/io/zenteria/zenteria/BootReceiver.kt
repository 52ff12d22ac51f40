/*
 * Rebuilds reminder alarms from the id strings saved in the Flutter shared preferences whenever
 * this receiver gets a broadcast. onReceive picks out saved reminder and snoozed entries and hands
 * each id to scheduleAlarm. scheduleAlarm reads the trigger seconds, title and repeat kind from
 * the id and registers an AlarmManager alarm aimed at CreateNotificationReceiver. nextTriggerTime
 * rolls past start times of repeating reminders forward, and past one-shot times are dropped.
 */
package io.zenteria.zenteria

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Calendar

class BootReceiver : BroadcastReceiver() {
    /**
     * Adds repeatLength to dateTime until the result is no longer before the current time,
     * re-reading the clock on each pass; a time already in the future comes back unchanged.
     * Example: a daily reminder that started 2.5 days ago moves forward three days, to 12 hours
     * from now.
     */
    private fun nextTriggerTime(dateTime: Long, repeatLength: Long): Long {
        var repeatingTrigger = dateTime

        while (repeatingTrigger < Calendar.getInstance().timeInMillis) {
            repeatingTrigger += repeatLength
        }
        return repeatingTrigger
    }

    /**
     * The id has the form noteId_seconds_..._t:Title, and the title is all that follows "_t:",
     * underscores included. Monthly ids carry the day of month right after "monthly".
     */
    private fun scheduleAlarm(context: Context, id: String) {
        if (id.isNotEmpty()) {
            val idParts = id.split("_")
            val noteId = idParts.first()
            // Starting one past "_t:" leaves text that begins with "t:"; without "_t:", indexOf
            // gives -1 and the whole id is used.
            val titlePart = id.substring(id.indexOf("_t:") + 1)

            // When the id holds no "t:" at all, the title falls back to a single space.
            val noteTitle = if (titlePart.contains("t:")) {
                titlePart.substringAfter("t:")
            } else {
                " "
            }

            val notificationIntent = Intent(context, CreateNotificationReceiver::class.java)
            notificationIntent.putExtra("id", id)
            notificationIntent.putExtra("title", noteTitle)
            // For an equal id, this request code and target match the PendingIntent built in
            // MainActivity.setReminder. With FLAG_UPDATE_CURRENT, rescheduling therefore replaces
            // the earlier alarm, and cancelReminders can still find it.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            // The id stores the trigger time in seconds
            val dateTime = idParts[1].toLong() * 1000

            // The checks are taken in order daily, weekly, monthly, so an id matching more than
            // one is handled as the first.
            val repeatsDaily = id.contains("_daily")

            val repeatsWeekly = id.contains("_weekly_")

            val repeatsMonthly = id.contains("_monthly_")


            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            if (repeatsDaily || repeatsWeekly || repeatsMonthly) {

                if (repeatsDaily) {
                    Log.d("repeatstate", "daily")
                    val dayInMilliseconds = AlarmManager.INTERVAL_DAY

                    val repeatingTrigger = nextTriggerTime(dateTime, dayInMilliseconds)

                    alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        repeatingTrigger,
                        dayInMilliseconds,
                        pendingIntent
                    )

                } else if (repeatsWeekly) {
                    Log.d("repeatstate", "weekly")
                    val weekInMilliseconds = 7 * AlarmManager.INTERVAL_DAY

                    val repeatingTrigger = nextTriggerTime(dateTime, weekInMilliseconds)



                    alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        repeatingTrigger,
                        weekInMilliseconds,
                        pendingIntent
                    )

                } else {

                    Log.d("repeatState", "monthy")

                    // Monthly alarms fire every day; CreateNotificationReceiver drops each firing
                    // whose day of month differs from the one in the id.
                    val dayInMilliseconds = AlarmManager.INTERVAL_DAY

                    val repeatingTrigger = nextTriggerTime(dateTime, dayInMilliseconds)

                    alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        repeatingTrigger,
                        dayInMilliseconds,
                        pendingIntent
                    )
                }


            } else {
                Log.d("repeatstate", "none")
                // A one-shot time already in the past is not scheduled again.
                if (dateTime >= Calendar.getInstance().timeInMillis) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime, pendingIntent)
                }

            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {

        // Flutter's shared_preferences plugin keeps its values in this file and prefixes every key
        // with "flutter.".
        val sh = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        val all = sh.all

        if (all != null) {

            for (key in all.keys) {

                // Keys with either prefix hold a reminder id string as their value, and both go
                // through the same scheduling.
                if (key.startsWith("flutter.reminder_")) {
                    Log.d("setting alarm with representation", sh.getString(key, ""))
                    scheduleAlarm(context, sh.getString(key, "")!!)
                }
                if (key.startsWith("flutter.snoozed_")) {
                    scheduleAlarm(context, sh.getString(key, "")!!)
                }
            }

        }
    }
}
