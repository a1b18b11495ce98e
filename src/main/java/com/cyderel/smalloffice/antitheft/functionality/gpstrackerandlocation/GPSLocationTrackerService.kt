/*
 * Runs the mobile-locate command that ExecuteCommands starts it for (as a foreground service from
 * O). It asks LocationManager for one fresh fix (GPS when enabled, otherwise the network provider),
 * stores it as a GPSEntry, uploads it as a DeviceLocation for this client installation id, removes
 * the stored fix once the server has accepted it, reports the locate command EXECUTED (or
 * EXECUTING_FAIL when the upload fails) and stops. The database and network work runs on its own
 * thread, since the fix arrives on the main looper.
 */
package com.cyderel.smalloffice.antitheft.functionality.gpstrackerandlocation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.BGSmallOfficeApp
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antitheft.functionality.AntitheftCommands
import com.cyderel.smalloffice.antitheft.functionality.DeviceLocation
import com.cyderel.smalloffice.antitheft.functionality.ExecuteCommands
import com.cyderel.smalloffice.database.dbAvEntries.GPSEntry
import com.cyderel.smalloffice.retrofit.AuthorizationServiceFactory
import com.cyderel.smalloffice.retrofit.RetrofitUtils
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class GPSLocationTrackerService : Service() {

    companion object {
        const val TAG = "GPSLocationTracker"
        private const val CHANNEL_ID = "com.cyderel.smalloffice.antitheft.locate"
        private const val NOTIFICATION_ID = 100004
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "AntitheftLocateChannel", NotificationManager.IMPORTANCE_NONE)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setContentTitle(getString(R.string.app_name))
                .build()
            startForeground(NOTIFICATION_ID, notification)
        }
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER
        BGLog.Log(TAG, "Requesting a fix from $provider", Log.DEBUG)
        locationManager.requestSingleUpdate(provider, LocationListener { location ->
            Thread { storeAndUpload(location, provider, startId) }.start()
        }, Looper.getMainLooper())
        return START_NOT_STICKY
    }

    private fun storeAndUpload(location: Location, provider: String, startId: Int) {
        val date = Date()
        val entry = GPSEntry()
        entry.date = date
        entry.accuracy = location.accuracy
        entry.latitude = location.latitude
        entry.longitude = location.longitude
        entry.provider = provider
        val dbManager = BGSmallOfficeApp.getDBManager()
        dbManager.insertGPSEntry(entry)

        val deviceLocation = DeviceLocation()
        deviceLocation.clientInstallationId = SmallOfficeUtilsConstants.getClientInstallationIdFromSharedPreferences(this)
        deviceLocation.geoCoordinate.latitude = location.latitude
        deviceLocation.geoCoordinate.longitude = location.longitude
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(deviceLocation))

        var status = "EXECUTING_FAIL"
        try {
            val response = AuthorizationServiceFactory.getRetrofitAPIService(RetrofitUtils.getBackendAuthToken(this), this)
                .uploadLocation(deviceLocation.clientInstallationId, body).execute()
            BGLog.Log(TAG, "Upload location returned ${response.code()}", Log.DEBUG)
            if (response.isSuccessful) {
                // insertGPSEntry stored the date in this form, in GMT, and deletion matches it exactly.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                dateFormat.timeZone = TimeZone.getTimeZone("GMT")
                dbManager.deleteGPSEntry(dateFormat.format(date))
                status = "EXECUTED"
            }
        } catch (e: IOException) {
            BGLog.Log(TAG, "Could not upload location: ${e.localizedMessage}", Log.DEBUG)
        }
        ExecuteCommands.getInstance(this).updateCommandStatus(AntitheftCommands.Locate.command, status)
        stopSelf(startId)
    }
}
