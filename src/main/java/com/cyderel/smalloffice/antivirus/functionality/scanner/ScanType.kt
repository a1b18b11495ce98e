/*
 * Enumerates the scan kinds; ScanResult's scanType string defaults to the SCAN_FULL name.
 */
package com.cyderel.smalloffice.antivirus.functionality.scanner

/*
 * Scan Type Enumeration
 */
enum class ScanType {
    SCAN_FULL, SCAN_SDCARD, SCAN_PACKAGE
}
