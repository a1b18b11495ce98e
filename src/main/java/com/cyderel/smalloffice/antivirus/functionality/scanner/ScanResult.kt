/*
 * Holds the tallies, infected and unknown file lists and metadata of one scan; every field has a
 * default, so an empty constructor gives a zeroed result.
 */
package com.cyderel.smalloffice.antivirus.functionality.scanner

data class ScanResult (
        var infected: Int = 0,
        var clean: Int = 0,
        var unknown: Int = 0,
        var totalApks: Int = 0,
        var infectedFiles: ArrayList<InfectedFile> = arrayListOf(),
        var unknownFiles: ArrayList<String> = arrayListOf(),
        var scannedOnAccessPackageName: String = "",
        var scanningTime: Long = -1,
        var scanType: String = "SCAN_FULL",
        var forceStopped: Boolean = false
) {
}
