/*
 * Receives each completed item from the scanner and tallies it into the shared ScanResult. A
 * non-null malware array counts as infected and appends an InfectedFile built from the first
 * entry. A non-zero error code counts as unknown, and anything else counts as clean. Every
 * completion also increments totalApks. On-access scans additionally record the scanned package
 * name.
 */
package com.cyderel.smalloffice.antivirus.functionality.scanner

import android.content.Context
import com.brarilia.mavapi.MavapiCallbackData
import com.brarilia.mavapi.MavapiScanner

class AntivirusScannerListener(
    private var results: ScanResult,
    private var scanningType: String,
    private var isFile: Boolean,
    var context: Context
) : MavapiScanner.ScannerListener {

    /**
     * Assigned only when malware is found, so reading it before the first detection throws.
     */
    lateinit var fileName: String

    override fun onScanComplete(mavapiCallbackData: MavapiCallbackData) {

        val malwareInfos = mavapiCallbackData.malwareInfos
        // if any malware is detected onScanComplete will be called with array
        if (malwareInfos != null) {
            results.infected++
            // for apps the package name of the archive is stored instead of the path
            fileName = when (isFile) {
                true -> mavapiCallbackData.filePath
                // For app scans the path is parsed as an APK and its package name is kept, or
                // "UNKNOWN" when parsing yields nothing.
                false -> context.packageManager.getPackageArchiveInfo(mavapiCallbackData.filePath, 0)
                    ?.packageName ?: "UNKNOWN"
            }
            // Only the first malware entry is kept, and the "ANDROID/" prefix is stripped, so
            // "ANDROID/Foo" becomes "Foo".
            results.infectedFiles.add(  InfectedFile( isFile,
                scanningType, ScannerUtils.getCurrentDateTime(), fileName,
                malwareName = malwareInfos[0].name.replace("ANDROID/",""),
                malwareType = malwareInfos[0].type, detection = malwareInfos[0].message,
                    packagePath = mavapiCallbackData.filePath))
        } else if (mavapiCallbackData.errorCode != 0) {
            // onScanComplete will be called with error
            results.unknown++
        } else {
            // onScanComplete will be called with success and malwareInfos will be null
            results.clean++
        }
        if (scanningType == "ON_ACCESS")
            results.scannedOnAccessPackageName = context.packageManager.getPackageArchiveInfo(mavapiCallbackData.filePath, 0)
                    ?.packageName ?: "UNKNOWN"

        // Incremented on every completion, including errors and clean results.
        results.totalApks++
    }

    override fun onScanError(mavapiCallbackData: MavapiCallbackData) {
        // scan errors are not handled
    }
}
