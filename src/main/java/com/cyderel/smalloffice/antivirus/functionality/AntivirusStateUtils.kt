/*
 * Drives a simulated scan progress display that reports progress through local broadcasts.
 * setScanningState starts a coroutine that raises a percentage in random steps of 1 to 3. It times
 * those steps using the scan duration that updateHeuristic stored after an earlier scan, so
 * updateHeuristic must run after each finished scan to keep the timing current. Each step
 * broadcasts a Message whose Bundle holds a stage text and the percentage. The clean, infected and
 * stopped setters cancel that coroutine through the shared scanJob field.
 */
package com.cyderel.smalloffice.antivirus.functionality

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antivirus.functionality.scanner.ScanResult
import com.cyderel.smalloffice.antivirus.functionality.scanner.ScanType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AntivirusStateUtils {

    companion object {
        @SuppressLint("StringFormatInvalid")
        private fun getScanningMessage(context: Context, percentage: Int): String {
            // Picks a resource string in bands of 20 points; every value above 60, and any
            // negative value, falls to the last branch, so 45 gives the update-database text.
            return if (percentage in 0..20) {
                context.resources.getString(R.string.main_av_package_list)
            } else if (percentage in 21..40) {
                context.resources.getString(R.string.main_av_analyzing)
            } else if (percentage in 41..60) {
                context.resources.getString(R.string.main_av_update_database)
            } else {
                context.resources.getString(R.string.main_av_asking_cloud)
            }
        }

        /**
         * Only cancels a running progress coroutine, so no further progress broadcasts follow; the
         * context and scan result are not read.
         */
        fun setCleanState(context: Context, scanResult: ScanResult?) {
            scanJob?.cancel()
        }

        /**
         * Holds the one job that every state setter cancels; each call to setScanningState
         * replaces it with a new launch.
         */
        @SuppressLint("StringFormatInvalid")
        private var scanJob: Job? = null

        fun setInfectedState(context: Context, scanResult: ScanResult) {
            scanJob?.cancel()
        }

        // Simulated progress: advances by 1-3% per step, spacing the steps by the last measured scan duration.
        @SuppressLint("CheckResult")
        fun setScanningState(
            context: Context,
            scanType: ScanType
        ) {
            // Package scans return before any coroutine starts, so they broadcast no progress.
            if (scanType == ScanType.SCAN_PACKAGE) {
                return
            }

            val avHeuristic: AntivirusPercentageHeuristic =
                SmallOfficeUtilsConstants.getAntivirusPercentageHeuristic(context)

            // SCAN_SDCARD uses the stored SD card duration, and every other scan type uses the
            // full scan duration.
            val scanDuration: Long = if (scanType == ScanType.SCAN_SDCARD) {
                (avHeuristic.scanSdCardMillis)
            } else {
                (avHeuristic.scanAllMillis)
            }

            var newPercentage = 1
            var randomInt = 0
            var scanningMessage: String? = null
            var myMessage = Message()
            val resBundle = Bundle()
            scanJob = GlobalScope.launch {
                // Each step waits randomInt percent of scanDuration: with 60000 ms and a step of
                // 2, it waits 1200 ms and adds 2. The loop exits once the value reaches 95, so the
                // last value can be 95, 96 or 97.
                while (newPercentage < 95) {
                    randomInt = (1..3).random()
                    val timeToWait = (randomInt * scanDuration) / 100
                    delay(timeToWait)
                    newPercentage += randomInt
                    scanningMessage = newGetScanningMessage(context, newPercentage)
                    // The same Bundle is filled again on every step, and each broadcast gets a
                    // copy of it in a new Message, as delivery happens later.
                    resBundle.putString("message", scanningMessage)
                    resBundle.putInt("percentage", newPercentage)
                    myMessage = Message()
                    myMessage.obj = Bundle(resBundle)
                    val scanningIntent  = Intent("BROADCAST_LOCAL").apply {
                        putExtra("msg" , myMessage)
                    }
                    // Broadcasts only while the service reports a scan in progress; otherwise the
                    // coroutine ends, so progress stops even when nothing cancels the job.
                    if(CyderelAntivirusService.isScanning()){
                        LocalBroadcastManager.getInstance(context).sendBroadcast(scanningIntent)
                    }else{
                        return@launch
                    }
                }
            }
        }

        fun setStoppedState(context: Context) {
            scanJob?.cancel()
        }

        /**
         * Stores the measured time of a finished scan for later progress pacing; a null result or
         * a requested stop leaves the stored values unchanged.
         */
        fun updateHeuristic(context: Context, scanResult: ScanResult?) {
            if (scanResult == null) return
            if (CyderelAntivirusService.isStopRequested()) {
                return
            }
            val avHeuristic: AntivirusPercentageHeuristic =
                SmallOfficeUtilsConstants.getAntivirusPercentageHeuristic(context)

            // Matches on the result's type string; any other value updates only the timestamp
            // below.
            when (scanResult.scanType) {
                "SCAN_FULL" -> {
                    avHeuristic.scanAllMillis = scanResult.scanningTime
                }
                "SD_CARD" -> {
                    avHeuristic.scanSdCardMillis = scanResult.scanningTime
                }
            }
            // The timestamp is set for every result that gets this far, and the whole heuristic is
            // then saved back.
            avHeuristic.timeSinceLastScan = System.currentTimeMillis()
            SmallOfficeUtilsConstants.setAntivirusPercentageHeuristic(context, avHeuristic)
        }

        private fun newGetScanningMessage(context: Context, percentage: Int): String {
            // Gives the broadcast text in the bands 0–20, 21–40, 41–80 and 81–97, the last step
            // reaching 95, 96 or 97; any other value yields "NONE".
            return if (percentage in 0..20) {
                "Building package list"
            } else if (percentage in 21..40) {
                "Analyzing"
            } else if (percentage in 41..80) {
                "Asking Cloud"
            } else if (percentage in 81..97) {
                "Update database..."
            } else
                "NONE"

        }
    }
}
