/*
 * Computes when a recurring task runs next, working in Unix seconds. getNextRecurrenceId steps
 * once from a given occurrence, and getCurrentOccurrence keeps stepping from the last occurrence
 * until it passes the current time. Both take the step length from the private helper. That helper
 * uses fixed sizes for weekly, daily and 30-minute tasks. For monthly tasks it turns timestamps
 * into UTC dates so each run falls on the first occurrence's day of the month.
 */
package com.cyderel.smalloffice.antivirus.functionality.tasks

import android.util.Log

import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antivirus.EventsAntivirus.TasksRecurrences

@Suppress("NestedBlockDepth")
class ComputeTasksRecurrence {

    companion object {

        /**
         * Returns 0 for one-time tasks and for any type not matched below, so callers that add it
         * leave the time unchanged.
         */
        private fun getNumberOfDaysInCurrentOccurrenceInSeconds(first_occurrence: Long, current_occurrence: Long, recurrence_type: Int): Long {
            val secondsInOneWeek = 60 * 60 * 24 * 7
            val secondsInOneDay = 60 * 60 * 24
            val secondsInThirtyMinutes = 60 * 30
            var timeDifferenceInSeconds: Long = 0
            val currentDate: DateFromUnixTimestamp

            if (recurrence_type == TasksRecurrences.oneTimeNow.recurrences ||
                recurrence_type == TasksRecurrences.oneTimeScheduled.recurrences) {
                return 0
            } else if (recurrence_type == TasksRecurrences.weekly.recurrences) {
                // One week in seconds
                timeDifferenceInSeconds += secondsInOneWeek.toLong()

            } else if (recurrence_type == TasksRecurrences.daily.recurrences) {
                // One day in seconds
                timeDifferenceInSeconds += secondsInOneDay.toLong()

            } else if (recurrence_type == TasksRecurrences.every30Minutes.recurrences) {
                // Every 30 minutes in seconds
                timeDifferenceInSeconds += secondsInThirtyMinutes.toLong()

            } else if (recurrence_type == TasksRecurrences.monthly.recurrences) {
                val firstDate = getYearMonthDayFromUnixTimestamp(first_occurrence)
                currentDate = getYearMonthDayFromUnixTimestamp(current_occurrence)
                val lastYear = currentDate.year
                val lastMonth = currentDate.month
                val lastDay = currentDate.day
                val firstDay = firstDate.day
                val lastDayInCurrentMonth = getNumberOfDaysInMonth(lastYear, lastMonth)
                var nextMonthYear = lastYear
                var nextMonth = lastMonth + 1
                if (lastMonth == 12) {
                    nextMonthYear++
                    nextMonth = 1
                }
                val lastDayInNextMonth = getNumberOfDaysInMonth(nextMonthYear, nextMonth)
                // Days left in the current month plus the matching day in the next month
                var ret = 0
                // The step is the days left in the current month after the anchor day, plus the
                // anchor day in the next month. An anchor of 15 from 15 January gives 16 + 15 = 31
                // days, reaching 15 February.
                if (lastDayInCurrentMonth > firstDay) {
                    ret += lastDayInCurrentMonth - firstDay
                }
                // A shorter next month clamps to its last day. An anchor of 31 from 31 January
                // 2023 gives 0 + 28, reaching 28 February, and from there 0 + 31 returns to 31
                // March.
                ret += if (lastDayInNextMonth < firstDay) lastDayInNextMonth else firstDay
                timeDifferenceInSeconds += (ret * secondsInOneDay).toLong()
            }

            return timeDifferenceInSeconds
        }

        /**
         * Returns the first step strictly after now_timestamp, recomputing the step on each pass
         * because monthly steps vary in length.
         */
        fun getCurrentOccurrence(first_occurrence: Long, now_timestamp: Long, last_occurrences: Long, recurrence_type: Int): Long {
            var lastOccurrence = last_occurrences
            BGLog.Log(
                SmallOfficeUtilsConstants.APP_TAG,
                "first_occurrence: " +
                        first_occurrence +
                        ", now_timestamp : " +
                        now_timestamp +
                        ",  last_occurrences: " +
                        last_occurrences +
                        ",  recurrence_type " +
                        recurrence_type, 3)
            // The loop is capped at 100000 steps. A zero step makes it run to the cap and return
            // last_occurrences unchanged, and a start too far behind can come back not yet past
            // now_timestamp.
            for (i in 1..100000) {
                val numberOfSeconds =
                    getNumberOfDaysInCurrentOccurrenceInSeconds(first_occurrence, lastOccurrence, recurrence_type)
                lastOccurrence = lastOccurrence + numberOfSeconds
                if (lastOccurrence > now_timestamp) {
                    // This is our last occurrence
                    break
                }
            }
            BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "lastOccurrence  :  $lastOccurrence", Log.DEBUG)
            return lastOccurrence

        }

        /**
         * Determines the next recurrence ID (time linux) based on the current ID time and its frequency
         * @param firstRecurrenceId - first time recurrene id
         * @param currentRecurrenceId - current time recurrence id
         * @param recurrenceType - frequency
         * @return the next time frequency
         */
        fun getNextRecurrenceId(firstRecurrenceId: Long, currentRecurrenceId: Long, recurrenceType: Int): Long{
            // Adds 1800 seconds directly for 30-minute tasks. Other types use the shared helper,
            // so one-time types come back unchanged.
            return if(recurrenceType == TasksRecurrences.every30Minutes.recurrences){
                // Every 30 minutes
                currentRecurrenceId + 60 * 30
            }else{
                val numberOfSeconds = getNumberOfDaysInCurrentOccurrenceInSeconds(firstRecurrenceId, currentRecurrenceId, recurrenceType)
                currentRecurrenceId + numberOfSeconds
            }
        }

        /**
         * Follows the Gregorian leap rule: February has 29 days in 2024 and 2000 but 28 in 1900.
         * Months outside 1 to 12 give -1.
         */
        fun getNumberOfDaysInMonth(year: Int, month: Int): Int {
            return when (month) {
                4, 6, 9, 11 -> 30
                1, 3, 5, 7, 8, 10, 12 -> 31
                2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
                else -> -1
            }
        }

        /**
         * Whole days since the epoch give a UTC date, and negative input is treated as 0. Years
         * are counted from March so February falls last, which is why months 1 and 2 add one to
         * the year. Tracing 0: era 4, doe 135080, yoe 369, doy 306, mp 10, giving 1 January 1970.
         */
        fun getYearMonthDayFromUnixTimestamp(unix_time: Long): DateFromUnixTimestamp {
            val secondsPerDay = 86400
            var days = (if (unix_time < 0) 0L else unix_time) / secondsPerDay + 719468
            val era = (if (days >= 0) days else days - 146096) / 146097
            val doe = (days - era * 146097).toLong() // [0, 146096]
            val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365 // [0, 399]
            days = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100) // [0, 365]
            val mp = (5 * doy + 2) / 153 // [0, 11]
            val dateFromUnixTimestamp = DateFromUnixTimestamp()
            dateFromUnixTimestamp.day = (doy - (153 * mp + 2) / 5 + 1).toInt() // [1, 31]
            dateFromUnixTimestamp.month = (mp + if (mp < 10) 3 else -9).toInt() // [1, 12]
            dateFromUnixTimestamp.year = (days + if (dateFromUnixTimestamp.month <= 2) 1 else 0).toInt()
            return dateFromUnixTimestamp
        }
    }

}
