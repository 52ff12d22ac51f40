/*
 * Checks that a BOOT_COMPLETED broadcast reschedules the reminders saved in shared_preferences.
 * Each test writes strings under reminder_ or snoozed_ keys with save, clears the alarms and
 * restarts with boot, then reads back the scheduled alarms by their id extra.
 */
package io.zenteria.zenteria

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    /**
     * Seconds, as the reminder strings store their times.
     */
    private val now = System.currentTimeMillis() / 1000

    @Test
    fun aRestartSchedulesTheStoredRemindersAgain() {
        save("reminder_1", "1_${now - 3600}_daily_t:Tea")
        save("snoozed_2", "2_${now + 3600}_t:Nap")
        boot()

        val byId = alarms().associateBy { it.id }
        // A daily reminder an hour overdue is expected one day after its time: (now - 3600) * 1000
        // + 86400000 ms.
        assertEquals((now - 3600) * 1000 + day, byId["1_${now - 3600}_daily_t:Tea"]!!.triggerAtMs)
        assertEquals(day, byId["1_${now - 3600}_daily_t:Tea"]!!.intervalMs)
        val nap = byId["2_${now + 3600}_t:Nap"]!!
        assertEquals((now + 3600) * 1000, nap.triggerAtMs)
        assertEquals(0L, nap.intervalMs)
        assertEquals("Nap", shadowOf(nap.operation).savedIntent.getStringExtra("title"))
    }

    @Test
    fun aRestartDropsPastOneOffsAndEmptyStringsAndKeepsWeeklyAndMonthly() {
        // Expected to be dropped: a past one-off, an empty string, and the theme key, which is not
        // a reminder key.
        save("reminder_1", "1_${now - 60}_t:Gone")
        save("reminder_2", "")
        save("reminder_3", "3_${now - 60}_weekly_t:Walk")
        save("reminder_4", "4_${now - 60}_monthly_16_t:Rent")
        save("theme", "5_${now + 60}_t:NotAReminder")
        boot()

        val intervals = alarms().associate { it.id to it.intervalMs }
        // The monthly reminder is expected to repeat every day, not every month.
        assertEquals(mapOf("3_${now - 60}_weekly_t:Walk" to 7 * day, "4_${now - 60}_monthly_16_t:Rent" to day), intervals)
    }
}
