/*
 * Checks what a fired reminder alarm posts. It covers the notification's title, icons, three
 * snooze actions and tap target, the same reminder with SDK_INT set below Android O, and that a
 * monthly reminder posts only on its day of the month. Each test schedules through the
 * setNotification channel call, then fire delivers every alarm and idles the main looper.
 */
package io.zenteria.zenteria

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CreateNotificationReceiverTest {
    /**
     * One hour ahead, so the one-off is still scheduled.
     */
    private val later = System.currentTimeMillis() / 1000 + 3600

    @Test
    fun theAlarmPostsTheReminder() {
        launch().call("setNotification", *reminder(later, false, false, false, "42_${later}_t:Tea"))
        fire()

        val notification = notifications().single()
        assertEquals("Tea", notification.title)
        assertEquals(R.drawable.small_icon_notification, notification.smallIcon.resId)
        assertNotNull(notification.getLargeIcon())
        assertEquals(listOf("Snooze 1 hour", "Snooze 1 day", "Snooze 1 week"), notification.actions.map { it.title })
        val tap = shadowOf(notification.contentIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
        assertEquals(true, tap.isActivity)
    }

    @Test
    fun anAndroidOlderThanOShowsTheReminderWithoutAChannel() {
        launch().call("setNotification", *reminder(later, false, false, false, "42_${later}_t:Tea"))
        val sdk = Build.VERSION.SDK_INT
        // The finally block restores SDK_INT, so later tests in the same process see the real
        // value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            fire()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        assertEquals(listOf("Tea"), notifications().map { it.title })
    }

    @Test
    fun aMonthlyReminderShowsOnlyOnItsDayOfTheMonth() {
        val activity = launch()
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // today % 28 + 1 always differs from today and lies in 1..28. For example, day 28 gives 1
        // and day 30 gives 3.
        for (day in listOf(today % 28 + 1, today)) {
            activity.call("setNotification", *reminder(later, false, false, true, "7_${later}_monthly_${day}_t:Rent", "Rent $day"))
        }
        fire()

        assertEquals(listOf("Rent $today"), notifications().map { it.title })
    }
}
