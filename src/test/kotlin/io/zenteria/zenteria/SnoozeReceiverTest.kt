/*
 * Checks the snooze path: tapping the second action of a fired reminder, and a bare broadcast to
 * SnoozeReceiver that gives no time. New trigger times are compared within five seconds, because
 * the receiver reads the clock itself.
 */
package io.zenteria.zenteria

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnoozeReceiverTest {
    /**
     * Milliseconds here, unlike the seconds kept in the other tests.
     */
    private val now = System.currentTimeMillis()

    private fun assertNear(expectedMs: Long, actualMs: Long) =
        assertTrue("$actualMs is not near $expectedMs", actualMs in expectedMs - 5000..expectedMs + 5000)

    @Test
    fun aSnoozeActionReschedulesAndStoresTheReminder() {
        val later = now / 1000 + 3600
        launch().call("setNotification", *reminder(later, false, false, false, "42_${later}_t:Tea"))
        fire()
        // Action 2 is "Snooze 1 day" in the action list.
        tap(2)

        assertEquals(0, notifications().size)
        val alarm = alarms().single()
        assertNear(now + day, alarm.triggerAtMs)
        assertEquals(0L, alarm.intervalMs)
        val stored = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).all
        // The id is rebuilt with the new trigger time in seconds. The map equality shows that the
        // store holds only this entry, under snoozed_ plus the id's hashCode.
        val id = "42_${alarm.triggerAtMs / 1000}_t:Tea"
        assertEquals(mapOf("flutter.snoozed_${id.hashCode()}" to id), stored)
    }

    @Test
    fun aSnoozeWithNoTimeIsOneWeek() {
        // The intent carries an id and a title but no time.
        app.sendBroadcast(Intent(app, SnoozeReceiver::class.java).putExtra("id", "5_1_t:Nap").putExtra("title", "Nap"))
        idle()

        assertNear(now + 7 * day, alarms().single().triggerAtMs)
    }
}
