/*
 * Last measured scan durations, kept as JSON in SharedPreferences by SmallOfficeUtilsConstants, that
 * pace the simulated progress of AntivirusStateUtils (each percent step waits that share of the
 * duration). Until a scan has been measured the defaults give a one-minute full scan and a
 * half-minute storage scan; timeSinceLastScan holds when the last measured scan ended (0: none).
 */
package com.cyderel.smalloffice.antivirus.functionality

class AntivirusPercentageHeuristic {
    var scanAllMillis: Long = 60000L
    var scanSdCardMillis: Long = 30000L
    var timeSinceLastScan: Long = 0L
}
