/*
 * Summary of one finished scan as stored in antivirus_scan_list: files scanned, clean and
 * malware counts, the scan type and when it ended.
 */
package com.cyderel.smalloffice.database.dbAvEntries

import java.util.Date

class AVScanEntry {
    var cleanNumber: Int = 0
    var filesNumber: Int = 0
    var malNumber: Int = 0
    var scanType: Int = 0
    var date: Date = Date()
}
