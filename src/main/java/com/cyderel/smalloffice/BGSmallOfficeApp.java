/*
 * The Application the manifest names. Its start-up work (receiver registration and the database
 * manager) is BGSmallOfficeAppKotlin's onCreate; this class adds the static access the rest of the
 * app uses (context, the database manager, the alarm's media player, storage state), starts
 * WorkManager and asks InstallReferrerHelper for the registration token once the app is up.
 */
package com.cyderel.smalloffice;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.cyderel.smalloffice.database.BGSMODBManager;
import com.cyderel.smalloffice.helpers.InstallReferrerHelper;

public class BGSmallOfficeApp extends BGSmallOfficeAppKotlin {

    public static Context context;

    // The scream command's alarm; ExecuteCommands creates, starts and stops it.
    public static MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        // Set first, so everything reached from the start-up work can already read it.
        context = getApplicationContext();
        // No library's start-up provider is merged into this manifest, so the app starts WorkManager
        // itself: one instance of this Application's own, even where an earlier one outlived its app.
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        super.onCreate();
        InstallReferrerHelper.Companion.setUp(context);
    }

    /**
     * The database manager opened at start-up, reopened if it was closed since.
     */
    public static BGSMODBManager getDBManager() {
        return ((BGSmallOfficeApp) context).getOpenDBManager();
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
