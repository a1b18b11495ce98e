package com.cyderel.smalloffice.antivirus.functionality.tasks

import com.cyderel.smalloffice.antivirus.EventsAntivirus.TasksRecurrences
import com.cyderel.smalloffice.antivirus.functionality.tasks.ComputeTasksRecurrence.Companion.getCurrentOccurrence
import com.cyderel.smalloffice.antivirus.functionality.tasks.ComputeTasksRecurrence.Companion.getNextRecurrenceId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime
import java.time.ZoneOffset

/** When a recurring scan task runs next (Unix seconds, UTC). */
@RunWith(RobolectricTestRunner::class)
class ComputeTasksRecurrenceTest {

    private fun utc(y: Int, m: Int, d: Int, h: Int = 9, min: Int = 30) = LocalDateTime.of(y, m, d, h, min).toEpochSecond(ZoneOffset.UTC)

    /** Steps a monthly task n times from its first occurrence. */
    private fun monthly(first: Long, n: Int): List<Long> {
        var t = first
        return (1..n).map { t = getNextRecurrenceId(first, t, TasksRecurrences.monthly.recurrences); t }
    }

    @Test
    fun monthlyStepsKeepTheFirstDayAcrossMonthEndsAndLeapYears() {
        // The 31st falls back to a shorter month's last day and returns where the month has it.
        assertEquals(listOf(utc(2024, 2, 29), utc(2024, 3, 31), utc(2024, 4, 30), utc(2024, 5, 31)), monthly(utc(2024, 1, 31), 4))
        assertEquals(listOf(utc(2023, 2, 28), utc(2023, 3, 31)), monthly(utc(2023, 1, 31), 2))
        // Century rule: 2000 is a leap year, 2100 is not.
        assertEquals(utc(2000, 2, 29), monthly(utc(2000, 1, 31), 1)[0])
        assertEquals(utc(2100, 2, 28), monthly(utc(2100, 1, 31), 1)[0])
        // Year end, and a leap day anchor through the next, shorter February.
        assertEquals(listOf(utc(2024, 1, 15), utc(2024, 2, 15)), monthly(utc(2023, 12, 15), 2))
        assertEquals(listOf(utc(2025, 1, 29), utc(2025, 2, 28), utc(2025, 3, 29)), monthly(utc(2024, 2, 29), 13).takeLast(3))

        // The current occurrence is the first one after now.
        val first = utc(2023, 12, 31)
        assertEquals(utc(2024, 3, 31), getCurrentOccurrence(first, utc(2024, 3, 1), first, TasksRecurrences.monthly.recurrences))
        assertEquals(utc(2024, 4, 30), getCurrentOccurrence(first, utc(2024, 3, 31), utc(2024, 2, 29), TasksRecurrences.monthly.recurrences))
    }

    @Test
    fun thirtyMinuteAndWeeklyStepsAndOneTimeTasksStayPut() {
        val start = utc(2024, 3, 30, 23, 45)
        val every30 = TasksRecurrences.every30Minutes.recurrences
        val weekly = TasksRecurrences.weekly.recurrences
        assertEquals(utc(2024, 3, 31, 0, 15), getNextRecurrenceId(start, start, every30))
        assertEquals(utc(2024, 4, 6, 23, 45), getNextRecurrenceId(start, start, weekly))
        // Strictly after now: an occurrence at now itself is already due, so the next one is taken.
        assertEquals(start + 3 * 1800, getCurrentOccurrence(start, start + 2 * 1800, start, every30))
        assertEquals(utc(2024, 4, 13, 23, 45), getCurrentOccurrence(start, utc(2024, 4, 8), start, weekly))
        assertEquals(utc(2024, 3, 31, 23, 45), getCurrentOccurrence(start, start, start, TasksRecurrences.daily.recurrences))

        assertEquals(start, getNextRecurrenceId(start, start, TasksRecurrences.oneTimeScheduled.recurrences))
        assertEquals(start, getCurrentOccurrence(start, start + 86400, start, TasksRecurrences.oneTimeNow.recurrences))
    }
}
