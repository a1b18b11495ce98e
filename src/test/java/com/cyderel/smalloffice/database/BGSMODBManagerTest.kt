/*
 * Exercises the scan database manager through the instance BGSmallOfficeApp.getDBManager()
 * returns. Results are keyed by filename, listings drop rows whose file or package no longer
 * exists, counts keep placeholder rows apart, and the scan list reports its newest entry. Entries
 * point at real files under filesDir so the manager's existence checks find them. The zero counts
 * asserted before any insert rely on each test starting with an empty database.
 */
package com.cyderel.smalloffice.database

import android.content.pm.PackageInfo
import com.cyderel.smalloffice.BGSmallOfficeApp
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.antivirus.ui.SmobgscanMalwareViewModel
import com.cyderel.smalloffice.antivirus.functionality.scanner.BGResultInfo
import com.cyderel.smalloffice.database.dbAvEntries.AVMalwareEntry
import com.cyderel.smalloffice.database.dbAvEntries.GPSEntry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** The scan database's rules, through the manager the app opened at start. */
@RunWith(RobolectricTestRunner::class)
class BGSMODBManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = BGSmallOfficeApp.getDBManager()

    /**
     * Creates a real file with short fixed content and returns its path; a row needs an existing
     * path, or the listings drop it.
     */
    private fun file(name: String) = File(app.filesDir, name).apply { writeText("X5O!P%@AP") }.path

    @Test
    fun aRepeatedFilenameUpdatesItsRowInsteadOfInserting() {
        val a = file("a.apk")
        db.insertMalwaresInMalwareList(arrayListOf(BGResultInfo(a, 1, "Eicar-Test-Signature")))
        // a.apk comes again with type 2 and another malware name, so its row is expected to be
        // overwritten: two rows in all, with a.apk still first.
        db.insertMalwaresInMalwareList(arrayListOf(BGResultInfo(a, 2, "Android.Trojan.X"), BGResultInfo(file("b.apk"), 1, "Eicar-Test-Signature")))

        val rows = db.filesMal
        assertEquals(listOf(a, File(app.filesDir, "b.apk").path), rows.map { it.fileName })
        assertEquals("Android.Trojan.X", rows[0].malware)
        assertEquals(2, rows[0].type)
        assertEquals(2, db.filesMalNumber)
    }

    @Test
    fun listingsDropAndDeleteRowsWhoseFileOrPackageIsGone() {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.bad.app" })
        val kept = file("kept.bin")
        val gone = file("gone.bin")
        // A package name goes in through the same call as file paths; while the package is
        // installed, its row counts as an app and installedMal lists it with isInstalled true.
        db.insertMalwaresInMalwareList(arrayListOf(BGResultInfo("com.bad.app", 3, "Android.Spy"),
                BGResultInfo(kept, 1, "Eicar"), BGResultInfo(gone, 1, "Eicar")))
        assertEquals(1, db.appMalNumber)
        assertEquals(listOf("com.bad.app:Android.Spy:3:true"), db.installedMal.map { "${it.fileName}:${it.malware}:${it.type}:${it.isInstalled}" })

        // The file and the package are removed only after the insert, so the next listing calls
        // are what must drop the rows; the counts read after those calls are expected to agree.
        File(gone).delete()
        pm.removePackage("com.bad.app")
        assertEquals(listOf(kept), db.filesMal.map { it.fileName })
        assertEquals(1, db.filesMalNumber)
        assertEquals(0, db.installedMal.size)
        assertEquals(0, db.appMalNumber)
    }

    @Test
    fun countsLeavePlaceholdersApartAndTheNewestScanComesFirst() {
        db.insertMalwareEntry(AVMalwareEntry(file("x"), "Eicar", 1, false))
        // Rows named malware_dummy_type with type 0 count as other problems, not as malware: one
        // file, two placeholders, one app.
        db.insertMalwareEntry(AVMalwareEntry(file("y"), "malware_dummy_type", 0, false))
        db.insertMalwareEntry(AVMalwareEntry(file("z"), "malware_dummy_type", 0, false))
        db.insertMalwareEntry(AVMalwareEntry("com.other.app", "Android.Spy", 3, true))
        assertEquals(1, db.filesMalNumber)
        assertEquals(2, db.filesOtherProblemNumber)
        assertEquals(1, db.appMalNumber)

        assertEquals(0, db.lastScanStatusArray.size)
        assertEquals(0, db.filesNumber)
        val newer = Date(1_700_000_000_000)
        // The older entry, with 120 and 3, goes in first; the array then holds the newer entry's
        // date, 7 and 0.
        db.insertEntryInScanList(120, 3, Date(1_600_000_000_000), 0)
        db.insertEntryInScanList(7, 0, newer, 0)
        // SimpleDateFormat without a zone formats in the default zone, so the expected string is
        // local time.
        assertEquals(listOf(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(newer), "7", "0"), db.lastScanStatusArray)
        assertEquals(7, db.filesNumber)
    }

    @Test
    fun aStoredFixLeavesTheLastScanInLocalTime() {
        val zone = TimeZone.getDefault()
        // A zone with a non-zero offset makes a date stored in the wrong zone read as hours away
        // rather than just now.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            // A manager opened after the zone change, so any zone it takes at construction is the
            // new default.
            val berlin = BGSMODBManager(app).apply { open() } // its scan dates in the device's zone
            // Storing an empty GPSEntry before the scan entry is the case under test: the last
            // scan must still read as just now.
            berlin.insertGPSEntry(GPSEntry())
            berlin.insertEntryInScanList(7, 0, Date(), 0)
            assertEquals(app.getString(R.string.label_just_now), SmobgscanMalwareViewModel().getTimeSinceDate(berlin.lastScanStatusArray[0]))
        } finally {
            // Restored in finally so later tests run in the original default zone.
            TimeZone.setDefault(zone)
        }
    }
}
