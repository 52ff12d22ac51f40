package io.zenteria.zenteria

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

// Plays the app's hosts for the tests and AppStart: the Dart side and the phone.

/** A day in milliseconds, as the tests expect the alarms' intervals and snoozes. */
val day = 24 * 60 * 60 * 1000L

val app: Application get() = RuntimeEnvironment.getApplication()
val alarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The Dart side invokes [method]: the success value, "not implemented" or "no reply". */
fun MainActivity.call(method: String, vararg arguments: String): Any? {
    var reply: Any? = "no reply"
    val call = MethodCall(method, if (arguments.isEmpty()) null else arguments.toList())
    flutterEngine!!.dartExecutor.binaryMessenger.send("zenteria.io/notifications", call,
        object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = "not implemented" }
        })
    return reply
}

/** The Dart side's setNotification arguments for a reminder at [seconds]. */
fun reminder(seconds: Long, daily: Boolean, weekly: Boolean, monthly: Boolean, id: String, title: String = "Tea") =
    arrayOf("$seconds", "$daily", "$weekly", "$monthly", "", "", id, title)

/** What the Dart side's shared_preferences plugin stores under KEY. */
fun save(key: String, value: String) {
    app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        .putString("flutter.$key", value).commit()
}

fun alarms(): List<ScheduledAlarm> = shadowOf(alarmManager).scheduledAlarms

val ScheduledAlarm.id: String? get() = shadowOf(operation).savedIntent.getStringExtra("id")

fun notifications(): List<Notification> = shadowOf(notificationManager).allNotifications

val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Every alarm falls due now; the one-off ones are dropped. */
fun fire() {
    alarms().forEach(shadowOf(alarmManager)::fireAlarm)
    idle()
}

/** The user taps action [n] (from 1) of the newest notification. */
fun tap(n: Int) {
    notifications().maxBy { it.`when` }.actions[n - 1].actionIntent.send()
    idle()
}

/** The phone restarts: its alarms are gone, then BOOT_COMPLETED is broadcast. */
fun boot() {
    alarmManager.cancelAll()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
}
