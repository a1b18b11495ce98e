/*
 * Turns a stored last-scan timestamp into a localized "time since" label by comparing the elapsed
 * milliseconds against fixed thresholds and filling the matching plural resource.
 */
package com.cyderel.smalloffice.antivirus.ui

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import com.cyderel.smalloffice.BGSmallOfficeApp
import com.cyderel.smalloffice.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

class SmobgscanMalwereViewModel : ViewModel() {

    /**
     * Thresholds in milliseconds that the when branches compare the elapsed time against.
     */
    val minuteMillis = TimeUnit.MINUTES.toMillis(1)
    val hourMillis = TimeUnit.HOURS.toMillis(1)
    val dayMillis = TimeUnit.DAYS.toMillis(1)

    @SuppressLint("SimpleDateFormat")
    fun getTimeSinceDate(lastScanDate: String): String {
        // The pattern has no zone, so the text is read in the device's default time zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        return try {
            val date = formatter.parse(lastScanDate)
            val dateInMillis = date.time
            // A timestamp in the future gives a negative difference, which falls under the first
            // branch.
            val differenceInMillis = System.currentTimeMillis() - dateInMillis
            val stringBuilder = StringBuilder()
            when {
                differenceInMillis < minuteMillis -> stringBuilder.append(BGSmallOfficeApp.context.getString(R.string.label_just_now))
                differenceInMillis < hourMillis -> {
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(differenceInMillis)
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument.
                    stringBuilder.append(BGSmallOfficeApp.context.resources.getQuantityString(R.plurals.scan_minutes, minutes.toInt(), minutes))
                }
                hourMillis <= differenceInMillis && dayMillis > differenceInMillis -> {
                    // Conversion truncates, so 90 minutes (5,400,000 ms) yields 1 hour.
                    val hours = TimeUnit.MILLISECONDS.toHours(differenceInMillis)
                    stringBuilder.append(BGSmallOfficeApp.context.resources.getQuantityString(R.plurals.scan_hours, hours.toInt(), hours))
                }
                differenceInMillis >= dayMillis -> {
                    val days = TimeUnit.MILLISECONDS.toDays(differenceInMillis)
                    stringBuilder.append(BGSmallOfficeApp.context.resources.getQuantityString(R.plurals.scan_days, days.toInt(), days))
                }
            }
            stringBuilder.toString()
        } catch (e: ParseException) {
            // Unparseable input yields an empty label instead of throwing.
            e.printStackTrace()
            ""
        }
    }
}
