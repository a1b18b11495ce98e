/*
 * Stores antivirus scan results and GPS fixes in a SQLite database obtained from
 * BGSMOSQLiteOpenHelper, and answers counts and lists over them for the rest of the app. open()
 * must run before any other member, because every query dereferences the database field with !!,
 * and close() releases it through the helper. Malware rows live in antivirus_malware, split by the
 * installed flag: 1 for installed packages, 0 for files. Scan summaries are appended to
 * antivirus_scan_list and read back newest-first by ROWID, and GPS fixes go to gps_locations_list,
 * keyed for deletion by their formatted date. New scan results pass through
 * insertMalwaresInMalwareList, which updates rows whose filename already exists and inserts only
 * the remainder, while the listing getters prune rows whose file or package no longer exists.
 */
package com.cyderel.smalloffice.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.cyderel.smalloffice.antivirus.functionality.Utils
import com.cyderel.smalloffice.antivirus.functionality.scanner.BGResultInfo
import com.cyderel.smalloffice.database.dbAvEntries.AVMalwareEntry
import com.cyderel.smalloffice.database.dbAvEntries.AVScanEntry
import com.cyderel.smalloffice.database.dbAvEntries.GPSEntry

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class BGSMODBManager(private val context: Context) {
    /**
     * Stays null until open() assigns the helper's writable database, so any call made before
     * open() throws at the !! dereference.
     */
    private var database: SQLiteDatabase? = null
    private val openHelper: BGSMOSQLiteOpenHelper = BGSMOSQLiteOpenHelper(context)
    /**
     * Has no zone suffix, so a date is written like 2020-01-02T03:04:05 in whatever zone the
     * formatter currently holds; one instance is shared by every insert below.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

    fun clearMalFilesDB() {
        // Removes only file detections (installed = 0) and leaves installed-package rows in place.
        database!!.delete("antivirus_malware", BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL + " = " + 0, null)
    }

    fun clearMalInstalledDB() {
        // The mirror of clearMalFilesDB: it removes only installed-package rows (installed = 1).
        database!!.delete("antivirus_malware", BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL + " = " + 1, null)
    }

    fun deleteGPSEntry(date : String){
        // The argument must match the stored text exactly, meaning the string insertGPSEntry
        // produced with the shared formatter.
        database!!.delete("gps_locations_list", BGSMOSQLiteOpenHelper.COLUMN_GPS_DATE + " = ?", arrayOf(date))
    }

    fun close() {
        openHelper.close()
    }

    /**
     * Sets the installed flag to whatever Utils.isPkgInstalled reports for the package at call
     * time, and that flag decides whether the row falls in the installed group (1) or the files
     * group (0).
     */
    fun createMalwareEntry(rinfo: BGResultInfo): AVMalwareEntry {
        return AVMalwareEntry(rinfo.sPackage, rinfo.sThreatName, rinfo.result, Utils.isPkgInstalled(rinfo.sPackage, context))
    }

    /**
     * Reads the row the cursor is already positioned on. Only filename, malware name and type are
     * copied, so the installed flag keeps AVMalwareEntry's default.
     */
    fun cursorToEntry(cursor: Cursor): AVMalwareEntry {
        val entry = AVMalwareEntry()
        entry.fileName = cursor.getString(cursor.getColumnIndex(BGSMOSQLiteOpenHelper.COLUMN_FILENAME_MAL))
        entry.malware = cursor.getString(cursor.getColumnIndex(BGSMOSQLiteOpenHelper.COLUMN_MAL_MAL))
        entry.type = cursor.getInt(cursor.getColumnIndex(BGSMOSQLiteOpenHelper.COLUMN_TYPE_MAL))
        return entry
    }

    fun deleteMalwareEntryByFileName(fileName: String): Int {
        // Doubles single quotes so the name can sit inside the quoted SQL literal below; for
        // example, a'b becomes 'a''b'.
        val escapedFileName = fileName.replace("'", "''")
        // Reopens the database if close() ran earlier, which lets the pruning loops in filesMal
        // and installedMal call this safely mid-iteration.
        if (!database!!.isOpen) {
            open()
        }
        return database!!.delete("antivirus_malware", BGSMOSQLiteOpenHelper.COLUMN_FILENAME_MAL + " = " + "'" + escapedFileName + "'", null)
    }

    /**
     * Counts installed rows without checking that the packages still exist, so it can exceed
     * installedMal's size until that getter has pruned stale rows.
     */
    val appMalNumber: Int
        get() {
            val cursor =
                    database!!.query("antivirus_malware", null, BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL + "=1", null, null, null, null)
            val count: Int
            if (cursor != null) {
                count = cursor.count
                cursor.close()
            } else
                count = 0
            return count
        }

    val filesMal: ArrayList<AVMalwareEntry>
        get() {
            val cursor = database!!.query("antivirus_malware", null, BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL + "=0", null, null, null, null)
            val malwares = ArrayList<AVMalwareEntry>()
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val fileName = cursor.getString(cursor.getColumnIndex(BGSMOSQLiteOpenHelper.COLUMN_FILENAME_MAL))
                        // A row whose path Utils.isFile rejects is deleted while this cursor is
                        // still being walked, and it is left out of the result.
                        if(Utils.isFile(context, fileName)) {
                            val malware = cursor.getString(cursor.getColumnIndex(BGSMOSQLiteOpenHelper.COLUMN_MALWARE_SCAN_DETAILS))
                            val threatLvl = cursor.getInt(cursor.getColumnIndex(BGSMOSQLiteOpenHelper.COLUMN_TYPE_SCAN_DETAILS))
                            // Entries built here always carry installed = false, matching the
                            // installed = 0 filter of the query.
                            malwares.add(AVMalwareEntry(fileName, malware, threatLvl, false))
                        }
                        else{
                            deleteMalwareEntryByFileName(fileName)
                        }
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
            return malwares
        }

    val filesMalNumber: Int
        get() {
            // Leaves out the placeholder name malware_dummy_type. With 5 file rows of which 2 are
            // placeholders, this returns 3 and filesOtherProblemNumber returns 2.
            val cursor = database!!.query("antivirus_malware", null, BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL + "=0" + " AND " + BGSMOSQLiteOpenHelper.COLUMN_MAL_MAL + " != \"" +
                    "malware_dummy_type" + "\"", null, null, null, null)
            val count: Int
            if (cursor != null) {
                count = cursor.count
                cursor.close()
            } else
                count = 0
            return count
        }

    val filesNumber: Int
        get() {
            val instanceColumnProjection = arrayOf(BGSMOSQLiteOpenHelper.COLUMN_FILES_NUMBER_SCAN_LIST)
            val cursor: Cursor?
            var returnResult = 0
            // Locks on the database object itself, so it serializes only against other blocks that
            // lock the same object.
            synchronized(database!!) {
                cursor = database!!.query("antivirus_scan_list", instanceColumnProjection, null, null, null, null, null)
                // Takes the last row in cursor order and parses its files_number text as an Int;
                // with no scan recorded yet the result stays 0.
                if (cursor != null && cursor!!.moveToLast()) {
                    returnResult = Integer.parseInt(cursor!!.getString(0))
                }
            }

            cursor!!.close()

            return returnResult
        }

    val filesOtherProblemNumber: Int
        get() {
            val cursor = database!!.query("antivirus_malware", null, BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL + "=0" + " AND " + BGSMOSQLiteOpenHelper.COLUMN_MAL_MAL + " = \"" +
                    "malware_dummy_type" + "\"", null, null, null, null)
            val count: Int
            if (cursor != null) {
                count = cursor.count
                cursor.close()
            } else
                count = 0
            return count
        }

    /**
     * The caller owns the returned cursor and must close it.
     */
    fun getGPSEntries() : Cursor{
        return database!!.query("gps_locations_list", null, null, null, null, null, null)
    }

    val installedMal: ArrayList<AVMalwareEntry>
        get() {
            // Works like filesMal, except that existence is checked as an installed package rather
            // than a file, and uninstalled packages' rows are deleted.
            val cursor = database!!.query("antivirus_malware", null, BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL + "=1", null, null, null, null)
            val malwares = ArrayList<AVMalwareEntry>()
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val pkgName = cursor.getString(cursor.getColumnIndex(BGSMOSQLiteOpenHelper.COLUMN_FILENAME_MAL))
                        if(Utils.isPkgInstalled(pkgName, context)) {
                            val malware = cursor.getString(cursor.getColumnIndex(BGSMOSQLiteOpenHelper.COLUMN_MALWARE_SCAN_DETAILS))
                            val threatLvl = cursor.getInt(cursor.getColumnIndex(BGSMOSQLiteOpenHelper.COLUMN_TYPE_SCAN_DETAILS))
                            malwares.add(AVMalwareEntry(pkgName, malware, threatLvl, true))
                        }
                        else{
                            deleteMalwareEntryByFileName(pkgName)
                        }
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
            return malwares
        }


    val lastScanStatusArray: ArrayList<String>
        get() {
            var retVal: ArrayList<String> = ArrayList()
            val instanceColumnProjection = arrayOf("date", "files_number", "malware_number")
            // Ordering by ROWID DESC with limit 1 yields the most recently inserted scan.
            val cursor = database!!.query("antivirus_scan_list", instanceColumnProjection, null, null, null, null, "ROWID DESC", "1")
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    // The list is filled in the fixed order date, files count, malware count, and
                    // stays empty when the table has no rows.
                    retVal.add(cursor.getString(cursor.getColumnIndex("date")))
                    retVal.add(cursor.getString(cursor.getColumnIndex("files_number")))
                    retVal.add(cursor.getString(cursor.getColumnIndex("malware_number")))
                }
            cursor!!.close()
            return retVal
        }

    /**
     * Runs the same newest-scan query as lastScanStatusArray, but hands the open cursor to the
     * caller, who must close it.
     */
    val lastScanStatusCursor: Cursor
        get() {
            val instanceColumnProjection = arrayOf("date", "files_number", "malware_number")
            return database!!.query("antivirus_scan_list", instanceColumnProjection, null, null, null, null, "ROWID DESC", "1")
        }

    fun insertEntryInScanList(filesNumber: Int, malNumber: Int, date: Date, scan_type: Int) {
        val scanEntry = AVScanEntry()
        // The clean count is derived rather than passed in; for example, 120 files with 3 malware
        // gives 117.
        scanEntry.cleanNumber = filesNumber - malNumber
        scanEntry.date = date
        scanEntry.filesNumber = filesNumber
        scanEntry.malNumber = malNumber
        scanEntry.scanType = scan_type
        insertScanListEntryDB(scanEntry)
    }

    private fun insertScanListEntryDB(entry: AVScanEntry): Long {
        val values = ContentValues()
        values.put(BGSMOSQLiteOpenHelper.COLUMN_DATE_SCAN_LIST, dateFormat.format(entry.date))
        values.put(BGSMOSQLiteOpenHelper.COLUMN_FILES_NUMBER_SCAN_LIST, entry.filesNumber)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_CLEANS_NUMBER_SCAN_LIST, entry.cleanNumber)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_MAL_NUMBER_SCAN_LIST, entry.malNumber)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_SCANTYPE_SCAN_LIST, entry.scanType)
        return database!!.insert("antivirus_scan_list", null, values)
    }

    fun insertGPSEntry(entry: GPSEntry): Long {
        val values = ContentValues()
        // The fix date is stored in GMT by a formatter of its own; scan dates stay in local time.
        val gpsDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        gpsDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"))
        values.put(BGSMOSQLiteOpenHelper.COLUMN_GPS_DATE, gpsDateFormat.format(entry.date))
        values.put(BGSMOSQLiteOpenHelper.COLUMN_GPS_ACCURACY, entry.accuracy)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_GPS_LATITUDE, entry.latitude)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_GPS_LONGITUDE, entry.longitude)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_GPS_PROVIDER, entry.provider)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_GPS_TRACKID, entry.trackID)
        return database!!.insert("gps_locations_list", null, values)
    }

    fun insertMalwareEntries(entries: ArrayList<AVMalwareEntry>) {
        try {
            // All inserts share one transaction. setTransactionSuccessful is reached only if no
            // SQLException escapes, and otherwise endTransaction rolls the whole batch back.
            database!!.beginTransaction()
            for (malwareEntry in entries) {
                val values = ContentValues()
                values.put(BGSMOSQLiteOpenHelper.COLUMN_FILENAME_MAL, malwareEntry.fileName)
                values.put(BGSMOSQLiteOpenHelper.COLUMN_MAL_MAL, malwareEntry.malware)
                values.put(BGSMOSQLiteOpenHelper.COLUMN_TYPE_MAL, malwareEntry.type)
                values.put(BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL, malwareEntry.isInstalled)
                // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing,
                // so such a row is skipped without aborting the batch.
                database!!.insert("antivirus_malware", null, values)
            }
            database!!.setTransactionSuccessful()
        } catch (e: SQLException) {

        } finally {
            database!!.endTransaction()
        }

    }

    fun insertMalwareEntry(entry: AVMalwareEntry): Long {
        val values = ContentValues()
        values.put(BGSMOSQLiteOpenHelper.COLUMN_FILENAME_MAL, entry.fileName)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_MAL_MAL, entry.malware)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_TYPE_MAL, entry.type)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL, entry.isInstalled)
        return database!!.insert("antivirus_malware", null, values)
    }

    /**
     * Synchronized on this manager, so two batches cannot interleave their update-then-insert
     * steps and insert the same filename twice. A batch of 3 where 1 filename exists gives 1
     * update and 2 inserts.
     */
    @Synchronized
    fun insertMalwaresInMalwareList(resultScan: ArrayList<BGResultInfo>) {
        val malwareEntries = updateEntries(resultScan)
        insertMalwareEntries(malwareEntries)
    }

    /**
     * Writes to antivirus_scan_details, with the entry's fileName stored as the path and the date
     * formatted by the shared formatter.
     */
    fun insertScanDetailsEntry(date: Date, entry: AVMalwareEntry): Long {
        val values = ContentValues()
        values.put(BGSMOSQLiteOpenHelper.COLUMN_DATE_SCAN_DETAILS, dateFormat.format(date))
        values.put(BGSMOSQLiteOpenHelper.COLUMN_PATH_SCAN_DETAILS, entry.fileName)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_MALWARE_SCAN_DETAILS, entry.malware)
        values.put(BGSMOSQLiteOpenHelper.COLUMN_TYPE_SCAN_DETAILS, entry.type)
        return database!!.insert("antivirus_scan_details", null, values)
    }

    // Updates existing rows and returns the entries that had no row to update.
    private fun updateEntries(entries: ArrayList<BGResultInfo>): ArrayList<AVMalwareEntry> {
        val list = ArrayList<AVMalwareEntry>()
        try {
            database!!.beginTransaction()
            for (rinfo in entries) {
                val entry = createMalwareEntry(rinfo)
                val row = ContentValues()
                row.put(BGSMOSQLiteOpenHelper.COLUMN_FILENAME_MAL, entry.fileName)
                row.put(BGSMOSQLiteOpenHelper.COLUMN_TYPE_MAL, entry.type)
                row.put(BGSMOSQLiteOpenHelper.COLUMN_MAL_MAL, entry.malware)
                row.put(BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL, entry.isInstalled)
                // Overwrites all four columns, including a freshly evaluated installed flag. A
                // result of 0 means no row had this filename, so the entry is returned for
                // insertion.
                val affected = database!!.update("antivirus_malware", row, "filename=?", arrayOf(entry.fileName))
                if (affected == 0)
                    list.add(entry)
            }
            database!!.setTransactionSuccessful()
        } catch (e: SQLException) {
        } finally {
            database!!.endTransaction()
        }

        return list
    }

    /**
     * Requires open() to have run at least once. After close() it reports false rather than
     * throwing.
     */
    val isOpen: Boolean
        get() = database!!.isOpen

    @Throws(SQLException::class)
    fun open() {
        // Getting the writable database lets the helper create or upgrade the schema first. A
        // later call after close() replaces the field with a fresh handle.
        database = openHelper.writableDatabase
    }

    fun updateEntry(entry: AVMalwareEntry): Int {
        val row = ContentValues()
        row.put(BGSMOSQLiteOpenHelper.COLUMN_FILENAME_MAL, entry.fileName)
        row.put(BGSMOSQLiteOpenHelper.COLUMN_TYPE_MAL, entry.type)
        row.put(BGSMOSQLiteOpenHelper.COLUMN_MAL_MAL, entry.malware)
        row.put(BGSMOSQLiteOpenHelper.COLUMN_INSTALLED_MAL, entry.isInstalled)
        // Matches by filename and returns the number of rows changed, where 0 means no such row
        // exists.
        return database!!.update("antivirus_malware", row, "filename=?", arrayOf(entry.fileName))
    }


    fun clearTable(table_name: String){
        // A null where clause deletes every row, and the table name is used exactly as given.
        database!!.delete(table_name,null,null)
    }
}
