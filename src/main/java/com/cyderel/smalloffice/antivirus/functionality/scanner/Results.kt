/*
 * Holds app scan counts and malware found per file path; setDetections replaces any list already
 * stored for that path.
 */
package com.cyderel.smalloffice.antivirus.functionality.scanner

import com.brarilia.mavapi.MavapiMalwareInfo

data class Results(
    var numInfected: Int = 0,
    var numClean: Int = 0,
    var numInconclusive: Int = 0,
    var numScannedApks: Int = 0,
    var detections: MutableMap<String, List<MavapiMalwareInfo>> = HashMap()
) {
    fun setDetections(path: String, list: List<MavapiMalwareInfo>){
        detections[path] = list
    }
}
