/*
 * Records one detection. The malware count defaults to 1, criticality to HIGH_RISK, and
 * packagePath to empty.
 */
package com.cyderel.smalloffice.antivirus.functionality.scanner

data class InfectedFile(
    var isFile: Boolean,
    var scanType: String,
    var date : String,
    var filename : String,   // file path for scanned files, package name for scanned apps
    var malware:Int = 1,
    var criticality: String = "HIGH_RISK",
    var malwareName:String,
    var malwareType:String,
    var detection:String,
    var packagePath:String=""
)
