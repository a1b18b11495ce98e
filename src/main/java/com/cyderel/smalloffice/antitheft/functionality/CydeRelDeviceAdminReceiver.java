/*
 * Receives device-admin broadcasts and dispatches them itself in onReceive instead of through the
 * base class, so the empty callback overrides run only when onReceive calls them. When admin is
 * enabled, the anti-theft component is reported active to the server. When admin is disabled, a
 * stored uninstall flag decides what happens: if it is set, the storage directory is deleted and
 * an uninstall event is uploaded; if not, the component is reported inactive. The flag is cleared
 * after either path.
 */
package com.cyderel.smalloffice.antitheft.functionality;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cyderel.smalloffice.BGLog;
import com.cyderel.smalloffice.BGSmallOfficeApp;
import com.cyderel.smalloffice.R;
import com.cyderel.smalloffice.SmallOfficeUtilsConstants;
import com.cyderel.smalloffice.retrofit.RetrofitUtils;

import java.io.File;

public class CydeRelDeviceAdminReceiver extends DeviceAdminReceiver {

	public Context mContext;

	/**
	 * Deletes the storage directory only when external storage is writable and read permission is
	 * granted; File.delete removes a directory only if it is empty, and the boolean result is
	 * ignored.
	 */
	private void deleteTokenFileOnUninstall(Context context) {
		File file = new File(SmallOfficeUtilsConstants.Companion.getStorageDir());
		if (BGSmallOfficeApp.isExternalStorageWritable() && SmallOfficeUtilsConstants.Companion.isReadStoragePermissionGranted(context)) {
			file.delete();
		}
	}

	private void triggerNotification(Context context, String nameString) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher_notification).setContentTitle("My notification").setContentText("Hello World!");
		// Tapping the notification sends an ACTION_VIEW intent for the file at nameString with an
		// image MIME type.
		Uri uri = Uri.fromFile(new File(nameString));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setType("image/*");

		PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int notifyID = 555;
		// The ID is fixed, so each call replaces the earlier notification instead of adding
		// another.
		notificationManager.notify(notifyID, builder.build());

	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {

	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BGLog.Log("DEVICE_ADMIN", "OnReceive " + intent.getAction(), Log.DEBUG);

		if (action.equals(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED)) {
			onPasswordSucceeded(context, intent);
		}
		else if (action.equals(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)) {
			onPasswordFailed(context, intent);
		}
		else if (action.equals(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)) {
			onDisableRequested(context, intent);
		}
		else if (action.equals(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED)) {
			if (SmallOfficeUtilsConstants.Companion.getUninstallFlag(context)) {
				deleteTokenFileOnUninstall(context);
				RetrofitUtils.Companion.uploadUninstallEvent(context);
			}
			else {
				RetrofitUtils.Companion.uploadAntitheftComponentStatus(context,false);
			}
			// Cleared on every disable, so a later disable without a freshly set flag is reported
			// as a status change, not an uninstall.
			SmallOfficeUtilsConstants.Companion.setUninstallFlagForUninstallEvent(context,false);
		}
		else if (action.equals(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)) {
			// Sends true so the server sees the admin component as active again.
			RetrofitUtils.Companion.uploadAntitheftComponentStatus(context,true);
		}
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// Returns an empty message; onReceive discards the result when it calls this for disable
		// requests.
		return "";
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent) {
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
	}

}
