/*
 * Handles system broadcasts for mounted storage and for packages being added or removed. It acts
 * only when the device is registered, not expired and not disabled. Mounted storage starts the
 * antivirus service in the foreground with a storage scan request. An added package starts a scan
 * of that package if a connection exists. A removed package, unless an update is replacing it, has
 * its malware record deleted, reopens the main screen if a record was removed, and uploads the
 * device infection status.
 */
package com.cyderel.smalloffice.antivirus.functionality

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.cyderel.smalloffice.BGSmallOfficeApp
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antivirus.EventsAntivirus.ConnectionType
import com.cyderel.smalloffice.gui.MainActivity

class SMOBGAntivirusReceiver: BroadcastReceiver() {

    companion object {
        const val TAG = "ANTIVIRUS_RECEIVER"
        const val PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED"
        const val PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED"
    }

    /**
     * Set at the start of every onReceive; reading it before the first broadcast throws.
     */
    lateinit var appKotlinContext: BGSmallOfficeApp
    override fun onReceive(context: Context, intent: Intent) {
        // The cast throws if the application object is not a BGSmallOfficeApp.
        appKotlinContext = context.applicationContext as BGSmallOfficeApp

        intent.action
            ?.let {
                // Every action is ignored unless all three account checks pass.
                if (SmallOfficeUtilsConstants.isAlreadyRegistered(context) && !SmallOfficeUtilsConstants.isExpired(context) && !SmallOfficeUtilsConstants.isDeviceDisabled(context)) {
                       when(it){
                           Intent.ACTION_MEDIA_MOUNTED -> {
                               val serviceIntent = Intent(context, CyderelAntivirusService::class.java).putExtra("scanStorage", "scanStorage")
                               ContextCompat.startForegroundService(context, serviceIntent);
                           }

                           PACKAGE_ADDED -> {
                               // Package broadcasts carry data such as "package:com.example.app",
                               // and removing the prefix leaves "com.example.app"; the call throws
                               // if the intent has no data.
                               val packageName = intent.dataString!!.replace("package:", "")
                               // Packages installed while offline are not scanned.
                               if (SmallOfficeUtilsConstants.getConnectionType(context) != ConnectionType.NO_CONNECTION.connectionType) {
                                   val serviceIntent = Intent(context, CyderelAntivirusService::class.java)
                                   serviceIntent.putExtra("scanPackage", 0);
                                   serviceIntent.putExtra("pkgName", packageName);
                                   ContextCompat.startForegroundService(context, serviceIntent)
                               }
                           }
                           PACKAGE_REMOVED -> {
                               // An update sends a removal marked as replacing; the app stays, and
                               // so does its record.
                               if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                               // schemeSpecificPart gives the package name without the "package:"
                               // prefix, and that name is used as the file name key of the malware
                               // record.
                               val deletedRows = BGSmallOfficeApp.getDBManager().deleteMalwareEntryByFileName(intent.data!!.schemeSpecificPart)
                               // A non-zero result means a record was deleted, so the main screen
                               // is opened; NEW_TASK is needed because the start comes from the
                               // application context.
                               if(deletedRows!= 0){
                                   val mainIntent = Intent(appKotlinContext, MainActivity::class.java)
                                   mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                   appKotlinContext.startActivity(mainIntent)
                               }
                               // Runs on every removal, whether or not a record was deleted, and
                               // runs inside onReceive including its two-second sleep.
                               BGSMOAntivirusEventsUploadManager.uploadDeviceStatusAVEvent(context)
                           }
                       }
                   }
               }
           }
       }
