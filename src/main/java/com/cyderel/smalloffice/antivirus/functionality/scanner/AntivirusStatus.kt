/*
 * Antivirus states, where SCANNING_INFECTED means a scan is running while infections are known.
 */
package com.cyderel.smalloffice.antivirus.functionality.scanner

enum class AntivirusStatus {
    CLEAN, SCANNING, INFECTED, SCANNING_INFECTED
}
