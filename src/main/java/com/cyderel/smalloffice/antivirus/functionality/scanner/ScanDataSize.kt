/*
 * Counts of apps and files to scan, plus SD card size in megabytes.
 */
package com.cyderel.smalloffice.antivirus.functionality.scanner

data class ScanDataSize(
    var numAppToScan: Int = 0,
    var numTotalFilesToScan: Int = 0,
    var numFilesToScanInEmulatedSdCard: Int = 0,
    var numFilesToScanInSdCard: Int = 0,
    var sizeSdCardInMb: Int = 0
)
