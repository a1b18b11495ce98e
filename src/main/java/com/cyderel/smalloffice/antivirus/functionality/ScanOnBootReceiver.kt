/*
 * Starts an antivirus scan at boot for a registered, unexpired, enabled device, but only on the
 * first boot, when the bootScan setting asks for it and no scan is already running. It then
 * compares the device name the user set with the stored name. If they differ, it uploads a
 * name-change event and stores the new name. The name check runs on every boot broadcast,
 * whatever the registration state.
 */
package com.cyderel.smalloffice.antivirus.functionality

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.retrofit.RetrofitUtils

private const val BOOT_LOG_TAG = "SCAN_ON_BOOT"

class ScanOnBootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action
        // Logged before the action is checked, so any broadcast delivered here produces this line.
        BGLog.Log(BOOT_LOG_TAG, "BOOT COMPLETED RECEIVED", Log.DEBUG)
        if (Intent.ACTION_BOOT_COMPLETED == action) {
            if (SmallOfficeUtilsConstants.isAlreadyRegistered(ctx)) {
                if (!SmallOfficeUtilsConstants.isExpired(ctx) && !SmallOfficeUtilsConstants.isDeviceDisabled(ctx)) {
                    if (SmallOfficeUtilsConstants.getIsFirstBoot(ctx)) {
                        // Scans as the bootScan setting says, and records the first boot as done.
                        RetrofitUtils.scanningOnFirstBoot(ctx)
                    }
                }
            }
            var userDeviceName = RetrofitUtils.getDeviceNameByUser(ctx)
            var previousDeviceName = SmallOfficeUtilsConstants.getDeviceNameByUserStored(ctx)

            // report a device name changed by the user since the last boot
            if (userDeviceName != previousDeviceName) {
                // Saving the new name makes the next boot compare against it, so an unchanged name
                // uploads nothing; it is saved first because the event reads the stored name.
                SmallOfficeUtilsConstants.saveDeviceNameByUser(ctx, userDeviceName)
                RetrofitUtils.uploadDeviceChangeNameEvent(ctx)
            }
        }
    }
}
