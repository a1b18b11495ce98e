/*
 * Runs anti-theft commands received from a server. execute records each command in a shared static
 * list keyed by command prefix, then executeCmd matches the command text. When the app is an
 * active device admin, it starts location tracking, resets the password and locks, wipes storage,
 * or starts or stops an alarm. Statuses are reported through CommandExecutor with the recorded
 * command's ID, so a command must be in the list before its status is sent.
 */
package com.cyderel.smalloffice.antitheft.functionality;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Messenger;
import android.util.Log;

import com.cyderel.smalloffice.BGLog;
import com.cyderel.smalloffice.BGSmallOfficeApp;
import com.cyderel.smalloffice.R;
import com.cyderel.smalloffice.antitheft.functionality.gpstrackerandlocation.GPSLocationTrackerService;
import com.cyderel.smalloffice.firebase.BGJobFirebaseJava;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class ExecuteCommands {
    public Messenger mService;
    public boolean mIsBound = false;
    public Context mContext;
    public DevicePolicyManager devicePolicyManager;
    /**
     * Static, so shared by every instance; it holds one entry per command prefix, and lock
     * variants are stored under the bare lock name.
     */
    public static ArrayList<ReceivedCommands> mCommandsReceived = new ArrayList<>();
    public AlarmManager alarm;
    public GPSLocationTrackerService gps;

    public PendingIntent pending;
    public Intent intentService;
    public Resources res;

    public static ExecuteCommands instance = null;
    public static final String TAG = "ExecuteCommands";

    /**
     * Reports the admin check under the stored command: EXECUTED on success, except locate, which
     * keeps its RECEIVED status, and EXECUTING_FAIL otherwise. Callers run the action only when
     * this returns true.
     */
    private boolean canExecuteCommand(String command) throws JSONException, IOException {
        boolean isAdmin = isDeviceAdmin();

        if (isAdmin) {
            if (!command.equals(AntitheftCommands.Locate.getCommand())) {
                updateCommandStatus(getCommandsFor(command), "EXECUTED");
            }
        }
        else {
            updateCommandStatus(getCommandsFor(command), "EXECUTING_FAIL");
        }

        return isAdmin;
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory; a null listing (an
     * unreadable directory) leaves that directory undeleted.
     */
    private void deleteRecursiveDirectory(File fileOrDirectory) {
        if (null == fileOrDirectory || !fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            if (fileOrDirectory.listFiles() == null) {
                return;
            }
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursiveDirectory(child);
            }
        }
        BGLog.Log("GCM", "File to be deleted: " + fileOrDirectory + " is folder " + fileOrDirectory.isDirectory(), Log.DEBUG);

        fileOrDirectory.delete();
    }

    /**
     * Returns the static instance when it is set, otherwise a fresh object bound to the given
     * context.
     */
    public static ExecuteCommands getInstance(Context context) {
        return instance == null ? new ExecuteCommands(context) : instance;
    }

    public ExecuteCommands(Context context) {
        this.mContext = context;
        devicePolicyManager = (DevicePolicyManager) this.mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Built once here; executeCmd reuses it to start the tracking service for locate.
        intentService = new Intent(mContext, GPSLocationTrackerService.class);
    }

    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(mContext));
        Job myJob = dispatcher.newJobBuilder()
                .setService(BGJobFirebaseJava.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    /**
     * command must be non-null; its id, not its name, identifies it to CommandExecutor.
     */
    private void updateCommandStatus(ReceivedCommands command, String status) {
        CommandExecutor.Companion.updateCommandStatus(mContext, status, command.id);
    }

    /**
     * Adds the command for.
     *
     * @param receivedCommand the comand
     */
    public void addCommandFor(ReceivedCommands receivedCommand) {
        /**
         * Making sure that only one LOCK is present at a moment
         */
        if (receivedCommand.command.startsWith(AntitheftCommands.Lock.getCommand())) {
            // Normalising lock variants means a second lock with a different suffix replaces the
            // stored one instead of sitting beside it.
            receivedCommand.command = AntitheftCommands.Lock.getCommand();
        }
        BGLog.Log(ExecuteCommands.class.getName(), "@addComandFor: " + receivedCommand.command, Log.DEBUG);
        boolean found = false;
        for (int i = 0; i < mCommandsReceived.size(); i++) {
            // A stored entry that starts with the incoming text is removed, and the new command
            // goes to the end; only the first match is replaced.
            if (mCommandsReceived.get(i).command.startsWith(receivedCommand.command)) {
                mCommandsReceived.remove(i);
                mCommandsReceived.add(receivedCommand);
                BGLog.Log(ExecuteCommands.class.getName(), receivedCommand.command + " found!", Log.DEBUG);
                found = true;
                break;
            }
        }
        if (!found) {
            BGLog.Log(ExecuteCommands.class.getName(), receivedCommand.command + " added!", Log.DEBUG);
            mCommandsReceived.add(receivedCommand);
        }
    }

    /**
     * Execute.
     *
     * @param receivedCommand the comand
     * @throws JSONException the JSON exception
     * @throws IOException   Signals that an I/O exception has occurred.
     */
    public synchronized void execute(ReceivedCommands receivedCommand) throws JSONException, IOException {
        addCommandFor(receivedCommand);
        // Only locate is marked RECEIVED here, because canExecuteCommand does not send EXECUTED
        // for it.
        if (receivedCommand.command.equals(AntitheftCommands.Locate.getCommand())) {
            updateCommandStatus(receivedCommand, "RECEIVED");
        }
        BGLog.Log("ATT", "Received in execute command :  " + receivedCommand.command, Log.DEBUG);
        executeCmd(receivedCommand.command, receivedCommand.commandParam);
    }

    /**
     * Executes the command with given params.
     *
     * @param command      the command you want to execute
     * @param commandParam the params you want to impose
     */
    public void executeCmd(String command, String commandParam) throws JSONException, IOException {
        BGLog.Log("Execute", "Command: " + command, Log.DEBUG);
        // Locate is matched exactly, unlock and lock by substring, and scream by prefix; unlock is
        // tested first, so a command containing the unlock name never reaches the lock branch.
        if (command.equals(AntitheftCommands.Locate.getCommand())) {
            if (canExecuteCommand(AntitheftCommands.Locate.getCommand())) {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // From Android O, starting a service while the app is in the background
                    // requires startForegroundService.
                    mContext.startForegroundService(intentService);
                }
                else {
                    mContext.startService(intentService);
                }
            }
        }
        else {
            if (command.contains(AntitheftCommands.Unlock.getCommand())) {
                if (canExecuteCommand(AntitheftCommands.Unlock.getCommand())) {
                    // An empty password with flags 0 removes the screen password, then lockNow
                    // turns the screen off.
                    devicePolicyManager.resetPassword("", 0);
                    devicePolicyManager.lockNow();
                }
            }
            else if (command.equals(AntitheftCommands.Wipe.getCommand())) {
                if (canExecuteCommand(AntitheftCommands.Wipe.getCommand())) {

                    // Each storage path is deleted file by file, then wipeData erases the device
                    // including external storage.
                    String[] allExternalCards = StorageOptions.determineStorageOptions();
                    for (String path : allExternalCards) {
                        deleteRecursiveDirectory(new File(path));
                    }
                    devicePolicyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);

                }
            }
            else if (command.contains(AntitheftCommands.Lock.getCommand())) {
                if (canExecuteCommand(AntitheftCommands.Lock.getCommand())) {
                    // A null or empty parameter locks with the current password unchanged;
                    // otherwise the parameter becomes the new password.
                    boolean isEmpty = commandParam == null || commandParam.isEmpty();
                    if (!isEmpty) {
                        devicePolicyManager.resetPassword(commandParam, 0);
                    }
                    devicePolicyManager.lockNow();
                }
            }
            else if (command.startsWith(AntitheftCommands.Scream.getCommand())) {
                if (canExecuteCommand(AntitheftCommands.Scream.getCommand())) {
                    // The parameter must be an integer string: 1 starts the alarm, any other
                    // number stops it, and non-numeric text throws NumberFormatException out of
                    // executeCmd.
                    int screamParam = Integer.parseInt(commandParam);
                    if (screamParam == 1) {
                        MediaPlayer mediaPlayer = BGSmallOfficeApp.mediaPlayer;
                        // A player is created only when none is playing, and a stopped one is
                        // released first because it cannot start again without being prepared.
                        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            BGSmallOfficeApp.mediaPlayer = MediaPlayer.create(mContext, R.raw.alarm);
                            BGSmallOfficeApp.mediaPlayer.setLooping(true);
                            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                            BGSmallOfficeApp.mediaPlayer.start();
                            // Stops the looping alarm after 30000 ms (30 seconds); the shared
                            // field is read after the sleep, so it stops whichever player is
                            // current then.
                            final Thread stopMusic = new Thread(() -> {
                                try {
                                    Thread.sleep(30000);
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (BGSmallOfficeApp.mediaPlayer.isPlaying()) {
                                    BGSmallOfficeApp.mediaPlayer.stop();
                                }
                            });
                            stopMusic.start();
                        }
                    }
                    else {
                        MediaPlayer mediaPlayer = BGSmallOfficeApp.mediaPlayer;
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            BGSmallOfficeApp.mediaPlayer.stop();
                        }
                    }
                }
            }
            else if (command.startsWith("scream_locate:off") || command.startsWith("scream:off")) {
                // Both off forms report their status under the scream_locate:off entry.
                if (canExecuteCommand("scream_locate:off")) {
                    MediaPlayer mediaPlayer = BGSmallOfficeApp.mediaPlayer;
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        BGSmallOfficeApp.mediaPlayer.stop();
                    }
                }
            }
        }
    }

    /**
     * Gets the commands for.
     *
     * @param command the command name
     * @return ReceivedCommands
     */
    public ReceivedCommands getCommandsFor(String command) {
        BGLog.Log("ATT", "String COMMAND to be found in COMMAND_RECEIVED : " + command, Log.DEBUG);
        // Lock variants map to the bare lock name, matching addCommandFor. Only the query is
        // lowercased, so a stored command needs a lowercase prefix to match, and null means no
        // match.
        if (command.startsWith(AntitheftCommands.Lock.getCommand())) {
            command = AntitheftCommands.Lock.getCommand();
        }
        for (ReceivedCommands cmd : mCommandsReceived) {
            if (cmd.command.startsWith(command.toLowerCase())) {
                return cmd;
            }
        }
        return null;
    }

    /**
     * Checks if is device admin.
     *
     * @return true, if is device admin
     */
    public boolean isDeviceAdmin() {
        // True only while this app's receiver is an active device admin.
        ComponentName adminComponent = new ComponentName(mContext, CydeRelDeviceAdminReceiver.class);
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Update command status.
     *
     * @param command the command name
     * @param status  the command status
     */
    public void updateCommandStatus(String command, String status) throws JSONException, IOException {
        BGLog.Log(ExecuteCommands.class.getName(), "@updateCommandStatus??????????????", Log.DEBUG);
        // Resolves the name to the stored command, then reports the status under that command's
        // ID.
        updateCommandStatus(getCommandsFor(command), status);
    }
}
