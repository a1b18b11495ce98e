/*
 * Builds antivirus event objects and passes them to RetrofitUtils for upload. A shared helper
 * fills each user event with the malware entry, the current time and a file name. Each public
 * method then sets the status and action for its outcome: a failed removal, an on-demand scan
 * detection, or a successful removal. uploadDeviceStatusAVEvent reads the infected file and app
 * counts from the database manager and reports the device as clean or infected.
 */
package com.cyderel.smalloffice.antivirus.functionality

import android.content.Context
import android.util.Log
import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.BGSmallOfficeApp
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antivirus.EventsAntivirus.AntivirusUserEventToUpload
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventInfectionStatus
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventStatus
import com.cyderel.smalloffice.antivirus.EventsAntivirus.InfectionsStatus
import com.cyderel.smalloffice.antivirus.EventsAntivirus.MalwareDetectedAction
import com.cyderel.smalloffice.antivirus.functionality.scanner.BGResultInfo
import com.cyderel.smalloffice.database.dbAvEntries.AVMalwareEntry
import com.cyderel.smalloffice.retrofit.RetrofitUtils
import java.text.SimpleDateFormat
import java.util.Calendar

class BGSMOAntivirusEventsUploadManager {

    companion object {
        /**
         * Fills only the details part of a new event, so callers must set status and action
         * afterwards; mContext is not read here.
         */
        private fun getAntivirusUserEventToUpload(currentMalwareObject: AVMalwareEntry, fileName: String?, mContext: Context): AntivirusUserEventToUpload {
            val antivirusUserEvent = AntivirusUserEventToUpload()
            // Formats local time with milliseconds and a numeric zone offset such as +0100, using
            // a new formatter on each call.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            val calendar = Calendar.getInstance()
            val dateString = sdf.format(calendar.time)
            val eventDetails = antivirusUserEvent.eventDetails
            eventDetails.details = currentMalwareObject
            eventDetails.time  =   dateString
            eventDetails.name  =   fileName

            return antivirusUserEvent
        }

        /**
         * Copies package, threat name and result from the scan info; the last argument records
         * whether that package is currently installed according to Utils.isPkgInstalled.
         */
        fun createAvMalwareEntry(rinfo: BGResultInfo, mContext : Context): AVMalwareEntry {
            return AVMalwareEntry(rinfo.sPackage,
                    rinfo.sThreatName,
                    rinfo.result, Utils.isPkgInstalled(rinfo.sPackage,mContext))
        }

        /**
         * Reports a removal the user could not complete as failed, with the contact-support
         * action.
         */
        fun uploadAvEventsOnFailDeleteMalwareByUser(currentMalwareObject: AVMalwareEntry, fileName: String?, mContext: Context ) {
            val antivirusUserEvent = getAntivirusUserEventToUpload(currentMalwareObject, fileName, mContext)
            antivirusUserEvent.status = EventStatus.Failed.eventStatus
            antivirusUserEvent.eventDetails.action = MalwareDetectedAction.MalwareDetectedActionContactSupport.malwareDetectedAction
            RetrofitUtils.uploadAvUserCleanMalwareEvent(mContext, antivirusUserEvent)
        }

        fun uploadAvEventsOnScanOnDemandByUser(rinfo: BGResultInfo, mContext: Context ) {
            val currentMalwareObject = createAvMalwareEntry(rinfo,mContext)
            // Throws if the entry has no file name.
            val fullPath = currentMalwareObject.fileName!!
            // Keeps only the last path segment, so "/sdcard/a/x.apk" becomes "x.apk"; with no
            // slash, lastIndexOf returns -1 and the whole string is kept.
            val fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1)
            val antivirusUserEvent = getAntivirusUserEventToUpload(currentMalwareObject, fileName, mContext)
            antivirusUserEvent.eventDetails.action = MalwareDetectedAction.MalwareDetectedActionNone.malwareDetectedAction
            antivirusUserEvent.status = EventStatus.Success.eventStatus
            RetrofitUtils.uploadAvUserCleanMalwareEvent(mContext, antivirusUserEvent)
        }

        /**
         * Reports a removal the user completed as successful, with the delete action.
         */
        fun uploadAvEventsOnSuccessDeleteMalwareByUser(currentMalwareObject: AVMalwareEntry, fileName: String?, mContext: Context ) {
            val antivirusUserEvent = getAntivirusUserEventToUpload(currentMalwareObject, fileName, mContext)
            antivirusUserEvent.status = EventStatus.Success.eventStatus
            antivirusUserEvent.eventDetails.action = MalwareDetectedAction.MalwareDetectedActionDelete.malwareDetectedAction
            RetrofitUtils.uploadAvUserCleanMalwareEvent(mContext, antivirusUserEvent)
        }

        fun uploadDeviceStatusAVEvent(mContext: Context){
            // Blocks the calling thread for two seconds before reading the counts.
            Thread.sleep(2000)
            val filesInfected = BGSmallOfficeApp.getDBManager().filesMalNumber
            val appInfected = BGSmallOfficeApp.getDBManager().appMalNumber
            val eventInfectionStatus = EventInfectionStatus()
            // Reports clean only when neither count is positive; one infected file or app makes
            // the status infected.
            if (!(filesInfected > 0 || appInfected > 0)) {
                eventInfectionStatus.eventInfectionStatusDetails.status =
                    InfectionsStatus.infectionStatusClean.infectionStatus
            } else {
                eventInfectionStatus.eventInfectionStatusDetails.status =
                    InfectionsStatus.infectionStatusInfected.infectionStatus
            }

            RetrofitUtils.uploadDeviceStatusAvEvent(mContext, eventInfectionStatus)
        }

        /**
         * Only writes a log line; nothing is uploaded.
         */
        fun uploadUninstallEvent(){
            BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "Uninstall event to upload triggered !!", Log.DEBUG)
        }

    }
}
