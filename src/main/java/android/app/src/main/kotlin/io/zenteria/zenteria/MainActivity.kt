/*
 * Turns method-channel calls from Flutter into AlarmManager work. setNotification goes to
 * setReminder, which registers an alarm whose PendingIntent broadcasts to
 * CreateNotificationReceiver. The two delete methods go to cancelReminders, which rebuilds that
 * PendingIntent from each id and cancels it. Both paths key the PendingIntent on the hashCode of
 * the id and target the same receiver, which lets a cancel find the alarm set earlier.
 * getNotifications answers with a fixed one-element list.
 */
package io.zenteria.zenteria

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.Calendar

/**
 * Hosts the "zenteria.io/notifications" channel, through which the Flutter side schedules and
 * cancels reminder alarms.
 */
class MainActivity : FlutterActivity() {
    /**
     * Assigned in configureFlutterEngine, so it must not be read before the engine is configured.
     */
    lateinit var methodChannel: MethodChannel;
    private val channelName = "zenteria.io/notifications"

    /**
     * Each argument is a reminder id. PendingIntent matching compares the target component and
     * request code but not extras, so the rebuilt intent matches the scheduled one even though it
     * lacks the title.
     */
    private fun cancelReminders(arguments: List<String>) {
        arguments.forEach {
            val notificationIntent = Intent(
                this,
                CreateNotificationReceiver::class.java
            )
            notificationIntent.putExtra("id", it)

            val pendingIntent = PendingIntent.getBroadcast(
                this,
                it.hashCode(),
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT

            )

            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager

            Log.d("Deleting reminder with id", it)


            alarmManager.cancel(pendingIntent)
            // Cancelling the PendingIntent as well as the alarm means a later getBroadcast for
            // this id creates a new one.
            pendingIntent.cancel()
        }
    }

    private fun getNotifications(): List<String> {
        // Always answers with this fixed list, whatever alarms are set.
        return listOf("unavailable")
    }

    /**
     * Same stepping as BootReceiver.nextTriggerTime: moves a past start forward by whole repeat
     * lengths until it is no longer before now.
     */
    private fun nextTriggerTime(dateTime: Long, repeatLength: Long): Long {
        var repeatingTrigger = dateTime

        while (repeatingTrigger < Calendar.getInstance().timeInMillis) {
            repeatingTrigger += repeatLength
        }
        return repeatingTrigger
    }

    /**
     * The argument list holds the trigger time in seconds at [0], "true" or "false" for daily,
     * weekly and monthly at [1] to [3], the id at [6] and the title at [7]; [4] and [5] are not
     * read. Any value other than exactly "true" counts as false.
     */
    private fun setReminder(arguments: List<String>) {
        val repeatsDaily = arguments[1] == "true"
        val repeatsWeekly = arguments[2] == "true"
        val repeatsMonthly = arguments[3] == "true"

        Log.d("repeatsDaily", repeatsDaily.toString())
        Log.d("repeatsWeekly", repeatsWeekly.toString())
        Log.d("repeatsMonthly", repeatsMonthly.toString())

        val notificationIntent = Intent(
            this,
            CreateNotificationReceiver::class.java
        )
        // id and title
        notificationIntent.putExtra("id", arguments[6])
        notificationIntent.putExtra("title", arguments[7])

        // With the id hash as request code and FLAG_UPDATE_CURRENT, a second call with the same id
        // replaces the earlier alarm and updates its extras.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            arguments[6].hashCode(),
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT

        )

        // Converts seconds to milliseconds, for example "1000" gives 1,000,000.
        val dateTime = (arguments[0].toLong()) * 1000
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager


        // Daily takes precedence over weekly, and weekly over monthly, when several flags are
        // true.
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
                // 7 × 86,400,000 gives 604,800,000 ms.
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

                // Monthly reminders fire daily. CreateNotificationReceiver then keeps only the
                // firing whose day matches index 3 of the id, so a monthly id must carry that day.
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
            // A one-shot time already in the past is ignored and no alarm is set.
            if (dateTime >= Calendar.getInstance().timeInMillis) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime, pendingIntent)
            }

        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        Log.d("flutter engine", flutterEngine.toString())
        methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName
        )

        // Each branch answers result exactly once. deleteAllNotifications takes the same path as
        // deleteNotification, so it cancels only the ids passed in.
        methodChannel.setMethodCallHandler { call, result ->

            if (call.method == "getNotifications") {
                result.success(getNotifications())

            } else if (call.method == "setNotification") {

                Log.d("method", "setNotification")

                setReminder(call.arguments<List<String>>())
                result.success(null)

            } else if (call.method == "deleteNotification" || call.method == "deleteAllNotifications") {

                Log.d("method", "deleteNotification")

                cancelReminders(call.arguments<List<String>>())
                result.success(null)

            } else {
                result.notImplemented()

            }
        }

    }

}
