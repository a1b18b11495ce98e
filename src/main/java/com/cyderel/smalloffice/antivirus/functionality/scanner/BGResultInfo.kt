/*
 * Holds a package name, an integer result code and a threat name.
 */
package com.cyderel.smalloffice.antivirus.functionality.scanner

data class BGResultInfo(
    var sPackage: String,
    var result: Int,
    var sThreatName: String
)
