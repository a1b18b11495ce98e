/*
 * Runs malware scans with the Mavapi scanner. A full scan checks installed non-system apps and
 * then every file on the external storage volumes, an SD card scan checks only files, and an
 * on-access scan checks one app package. Full and SD scans share one scanner and one ScanResult,
 * which initializeScanner rebuilds before each run.
 */
package com.cyderel.smalloffice.antivirus.functionality.scanner

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Environment
import com.brarilia.mavapi.MavapiCallbackData
import com.brarilia.mavapi.MavapiException
import com.brarilia.mavapi.MavapiScanner
import com.cyderel.smalloffice.antivirus.functionality.CyderelAntivirusService
import java.io.File
import java.util.Stack

class MavapiAntivirusScanner(private val applicationContext: Context) {
    private lateinit var scanner: MavapiScanner
    private var scanResult: ScanResult = ScanResult()
    private val callbackData: MavapiCallbackData = MavapiCallbackData()
    /**
     * Each run adds its scanner here and removes and destroys it when the run returns normally.
     */
    var runningScanners = ArrayList<MavapiScanner>()
    /**
     * Evaluated once at construction; when false, no scanner is created and the existing result is
     * returned unchanged.
     */
    private var scannerReady: Boolean = ScannerUtils.initAndUpdateScanner(applicationContext)

    private fun doScanning(path: String) {
        // Depth-first walk with an explicit stack, so deep trees cannot overflow the call stack;
        // if /a lists b then c.txt, c.txt is popped first.
        val stack = Stack<File>()
        stack.push(File(path))

        while (!stack.empty()) {
            val item = stack.pop()
            if (item.isDirectory) {
                // Unreadable directories return null and are skipped
                item.list()?.forEach {
                    stack.push(File(item, it))
                }
            } else {
                // Directories are still walked after a stop request, but no further file reaches
                // the scanner.
                if (!CyderelAntivirusService.isStopRequested() && CyderelAntivirusService.isScanning()) {
                    callbackData.filePath = item.absolutePath
                    scanner.scan(item.absolutePath)
                }
            }
        }
    }

    private fun initializeScanner(): Boolean {
        var result = false
        if (scannerReady) {
            try {
                // Fresh objects keep an earlier run's counts out of this one; this must precede
                // scanFiles and scanWithLocalScannerInstalledApps, which use the lateinit scanner.
                scanResult = ScanResult()
                scanner = MavapiScanner()
                runningScanners.add(scanner)
                result = true
            } catch (e: MavapiException) {
            }
        }
        return result
    }

    private fun scanFiles(whereToScan: String) {
        scanner.setScannerListener(
            AntivirusScannerListener(
                scanResult,
                whereToScan,
                true,
                applicationContext
            )
        )
        val externalStorageDirectories = ScannerUtils.getExternalStorageDirectories(applicationContext)
        // Only a full scan adds the primary external storage path; an SD card scan walks just the
        // directories ScannerUtils returns.
        if (whereToScan == "SCAN_FULL" && externalStorageDirectories != null) {
            externalStorageDirectories.add(Environment.getExternalStorageDirectory().absolutePath)
        }
        // A null volume list ends the scan with a NullPointerException after the listener is
        // already set.
        if (externalStorageDirectories == null)
            throw NullPointerException()

        for (volumePath in externalStorageDirectories) {
            println("Volume  path : $volumePath")
            doScanning(volumePath)
        }
    }

    private fun scanOnAccessFile(apkInfo: ApplicationInfo): ScanResult {
        // Local scanner, callback data and result keep this check apart from the shared objects of
        // a full or SD card scan.
        val callbackData = MavapiCallbackData()
        val scanner = MavapiScanner()
        val scanResult = ScanResult(scanType = "ON_ACCESS")
        runningScanners.add(scanner)

        scanner.setScannerListener(
            AntivirusScannerListener(scanResult, "ON_ACCESS", false, applicationContext)
        )

        callbackData.filePath = apkInfo.sourceDir
        scanner.scan(callbackData)
        callbackData.resetObject()
        runningScanners.remove(scanner)
        scanner.destroy()

        return scanResult
    }

    private fun scanWithLocalScannerInstalledApps(whereToScan: String) {
        scanner.setScannerListener(
            AntivirusScannerListener(scanResult, whereToScan, false, applicationContext)
        )
        val packageManager = applicationContext.packageManager
        val installedPackages =
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        val installedApps = ArrayList<ApplicationInfo>()
        for (info in installedPackages)
            // Skips apps whose path contains /system or /vendor: /system/app/Foo.apk is dropped,
            // /data/app/foo/base.apk kept.
            if (!"(/system|/vendor)".toRegex().containsMatchIn(info.sourceDir))
                installedApps.add(info)

        // numScannedApks counts every visited app, scanned or not.
        val results = Results()
        for (app in installedApps) {
            callbackData.userCallbackData = results
            callbackData.filePath = app.sourceDir
            if (!CyderelAntivirusService.isStopRequested() && CyderelAntivirusService.isScanning()) {
                scanner.scan(callbackData)
                callbackData.resetObject()
            }
            results.numScannedApks++
        }
    }

    fun scanAllAppsAndFiles(): ScanResult {

        if (initializeScanner()) {
            val startedTime = System.currentTimeMillis()
            // Apps are scanned before files, both with the scanner and result set up by
            // initializeScanner.
            scanWithLocalScannerInstalledApps("SCAN_FULL")
            scanFiles("SCAN_FULL")

            val timeElapsed: Long =
                System.currentTimeMillis() - startedTime
            scanResult.scanType = "SCAN_FULL"
            scanResult.scanningTime = timeElapsed
            runningScanners.remove(scanner)
            scanner.destroy()
        }
        return scanResult

    }

    fun scanOnAccessInstalledApp(apkInfo: ApplicationInfo): ScanResult {
        // When not ready, the shared result from the last full or SD scan, or an empty one, is
        // returned.
        return if (scannerReady) {
            scanOnAccessFile(apkInfo)
        } else {
            scanResult
        }
    }

    fun scanSdCard(): ScanResult {
        if (initializeScanner()) {
            val startedTime = System.currentTimeMillis()
            scanFiles("SD_CARD")

            val timeElapsed: Long =
                System.currentTimeMillis() - startedTime
            scanResult.scanType = "SD_CARD"
            scanResult.scanningTime = timeElapsed
            runningScanners.remove(scanner)
            scanner.destroy()
        }
        return scanResult
    }

    fun stopScanner() {
        // Stops only the latest full or SD scanner; the isDestroyed check avoids destroying it
        // twice.
        if (::scanner.isInitialized) {
            scanner.stop()
            if (!scanner.isDestroyed)
                scanner.destroy()
        }
    }
}
