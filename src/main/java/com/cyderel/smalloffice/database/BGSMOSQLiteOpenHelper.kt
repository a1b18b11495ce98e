/*
 * Creates and upgrades the app's SQLite database and names its tables' columns for
 * BGSMODBManager. antivirus_malware keeps one row per file name or package (filename is unique,
 * installed is 1 for packages and 0 for files), antivirus_scan_list one row per finished scan,
 * antivirus_scan_details one row per detection, and gps_locations_list one row per location fix.
 * The malware table shares the malware and type column names with the scan details table, so
 * either set of constants reads the same columns there.
 */
package com.cyderel.smalloffice.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class BGSMOSQLiteOpenHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "smallofficeav.db"
        const val DATABASE_VERSION = 1

        const val COLUMN_FILENAME_MAL = "filename"
        const val COLUMN_MAL_MAL = "malware"
        const val COLUMN_TYPE_MAL = "type"
        const val COLUMN_INSTALLED_MAL = "installed"

        const val COLUMN_DATE_SCAN_LIST = "date"
        const val COLUMN_FILES_NUMBER_SCAN_LIST = "files_number"
        const val COLUMN_CLEANS_NUMBER_SCAN_LIST = "cleans_number"
        const val COLUMN_MAL_NUMBER_SCAN_LIST = "malware_number"
        const val COLUMN_SCANTYPE_SCAN_LIST = "scan_type"

        const val COLUMN_DATE_SCAN_DETAILS = "date"
        const val COLUMN_PATH_SCAN_DETAILS = "path"
        const val COLUMN_MALWARE_SCAN_DETAILS = "malware"
        const val COLUMN_TYPE_SCAN_DETAILS = "type"

        const val COLUMN_GPS_DATE = "date"
        const val COLUMN_GPS_ACCURACY = "accuracy"
        const val COLUMN_GPS_LATITUDE = "latitude"
        const val COLUMN_GPS_LONGITUDE = "longitude"
        const val COLUMN_GPS_PROVIDER = "provider"
        const val COLUMN_GPS_TRACKID = "track_id"

        private val TABLES = arrayOf("antivirus_malware", "antivirus_scan_list", "antivirus_scan_details", "gps_locations_list")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE antivirus_malware ($COLUMN_FILENAME_MAL TEXT UNIQUE, $COLUMN_MAL_MAL TEXT, " +
                "$COLUMN_TYPE_MAL INTEGER, $COLUMN_INSTALLED_MAL INTEGER)")
        db.execSQL("CREATE TABLE antivirus_scan_list ($COLUMN_DATE_SCAN_LIST TEXT, $COLUMN_FILES_NUMBER_SCAN_LIST INTEGER, " +
                "$COLUMN_CLEANS_NUMBER_SCAN_LIST INTEGER, $COLUMN_MAL_NUMBER_SCAN_LIST INTEGER, $COLUMN_SCANTYPE_SCAN_LIST INTEGER)")
        db.execSQL("CREATE TABLE antivirus_scan_details ($COLUMN_DATE_SCAN_DETAILS TEXT, $COLUMN_PATH_SCAN_DETAILS TEXT, " +
                "$COLUMN_MALWARE_SCAN_DETAILS TEXT, $COLUMN_TYPE_SCAN_DETAILS INTEGER)")
        db.execSQL("CREATE TABLE gps_locations_list ($COLUMN_GPS_DATE TEXT, $COLUMN_GPS_ACCURACY REAL, $COLUMN_GPS_LATITUDE REAL, " +
                "$COLUMN_GPS_LONGITUDE REAL, $COLUMN_GPS_PROVIDER TEXT, $COLUMN_GPS_TRACKID TEXT)")
    }

    // Only one schema version exists; a newer one rebuilds the tables from scratch.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (table in TABLES) db.execSQL("DROP TABLE IF EXISTS $table")
        onCreate(db)
    }
}
