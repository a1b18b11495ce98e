/*
 * Mutable year, month and day holder filled by getYearMonthDayFromUnixTimestamp.
 */
package com.cyderel.smalloffice.antivirus.functionality.tasks

data class DateFromUnixTimestamp(var year:Int = 0,var month:Int = 0,var day:Int = 0)
