/*
 * Exercises the channel methods that MainActivity answers, through call. It checks that
 * setNotification schedules one RTC_WAKEUP alarm per reminder, that repeating reminders move to
 * their next occurrence and that past one-offs are skipped. It also checks that deleteNotification
 * and deleteAllNotifications cancel by id, and the replies to other methods. Alarms are read back
 * from the shadow AlarmManager and matched by their id extra.
 */
package io.zenteria.zenteria

import android.app.AlarmManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val now = System.currentTimeMillis() / 1000

    @Test
    fun setNotificationSchedulesTheReminder() {
        val reply = launch().call("setNotification", *reminder(now + 3600, false, false, false, "1_x_t:Tea"))

        // A null reply means success(null) was called; "no reply" would mean no result method ran.
        assertEquals(null, reply)
        val alarm = alarms().single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals((now + 3600) * 1000, alarm.triggerAtMs)
        assertEquals(0L, alarm.intervalMs)
        assertEquals("1_x_t:Tea", alarm.id)
    }

    @Test
    fun repeatingRemindersStartAtTheNextOccurrenceAndOnlyTheFirstFlagCounts() {
        val activity = launch()
        // The time is 36 hours back. For the daily reminder, adding one day still leaves it 12
        // hours in the past, so the expected start is past + 2 days.
        val past = now - 36 * 60 * 60
        // Both the daily and weekly flags are set, yet the daily interval is expected.
        activity.call("setNotification", *reminder(past, true, true, false, "daily"))
        activity.call("setNotification", *reminder(past, false, true, false, "weekly"))
        activity.call("setNotification", *reminder(past, false, false, true, "monthly"))

        val byId = alarms().associateBy { it.id }
        assertEquals(past * 1000 + 2 * day, byId["daily"]!!.triggerAtMs)
        assertEquals(day, byId["daily"]!!.intervalMs)
        assertEquals(past * 1000 + 7 * day, byId["weekly"]!!.triggerAtMs)
        assertEquals(7 * day, byId["weekly"]!!.intervalMs)
        // Monthly is expected to behave like daily here: the next day's occurrence, repeating each
        // day.
        assertEquals(past * 1000 + 2 * day, byId["monthly"]!!.triggerAtMs)
        assertEquals(day, byId["monthly"]!!.intervalMs)
    }

    @Test
    fun aOneOffTimeInThePastIsNotScheduled() {
        launch().call("setNotification", *reminder(now - 60, false, false, false, "1_x_t:Tea"))

        assertEquals(0, alarms().size)
    }

    @Test
    fun deleteCallsCancelTheNamedReminders() {
        val activity = launch()
        for (id in listOf("a", "b", "c")) {
            activity.call("setNotification", *reminder(now + 3600, false, false, false, id))
        }

        // Only "a" is cancelled; "b" and "c" keep their alarms.
        assertEquals(null, activity.call("deleteNotification", "a"))
        assertEquals(setOf("b", "c"), alarms().map { it.id }.toSet())
        activity.call("deleteAllNotifications", "b", "c")
        assertEquals(0, alarms().size)
    }

    @Test
    fun otherCallsAnswerUnavailableOrNotImplemented() {
        val activity = launch()

        // getNotifications answers with a list holding "unavailable", while getReminders is
        // expected to reach notImplemented.
        assertEquals(listOf("unavailable"), activity.call("getNotifications"))
        assertEquals("not implemented", activity.call("getReminders"))
    }
}
