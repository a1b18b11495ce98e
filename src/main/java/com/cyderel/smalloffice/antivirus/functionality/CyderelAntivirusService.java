/*
 * Runs antivirus scans as a started foreground service. onStartCommand picks a storage scan, a
 * single-package scan or a full scan from the intent extras and runs it on a new thread through
 * the static scanner. For remote tasks it also records which task occurrence is running. Every
 * scan path ends in processResponseScan, which turns InfectedFile entries into BGResultInfo
 * records, classifies and stores them, sends local broadcasts, shows a notification and reports
 * task status. The static flags scanning, stopRequested and triggeredRemote, the scanner and the
 * wake lock are shared across scan threads and service instances, and StopScan changes them from
 * outside while a scan runs.
 */
package com.cyderel.smalloffice.antivirus.functionality;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyderel.smalloffice.BGLog;
import com.cyderel.smalloffice.BGSmallOfficeApp;
import com.cyderel.smalloffice.R;
import com.cyderel.smalloffice.SmallOfficeUtilsConstants;
import com.cyderel.smalloffice.antitheft.functionality.CommandExecutor;
import com.cyderel.smalloffice.antitheft.functionality.TasksData;
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventAVMalware;
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventProgressStatusDetails;
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventProgressUpdate;
import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventStatus;
import com.cyderel.smalloffice.antivirus.functionality.scanner.BGResultInfo;
import com.cyderel.smalloffice.antivirus.functionality.scanner.InfectedFile;
import com.cyderel.smalloffice.antivirus.functionality.scanner.MavapiAntivirusScanner;
import com.cyderel.smalloffice.antivirus.functionality.scanner.ScanResult;
import com.cyderel.smalloffice.antivirus.functionality.scanner.ScanType;
import com.cyderel.smalloffice.antivirus.functionality.tasks.ComputeTasksRecurrence;
import com.cyderel.smalloffice.retrofit.RetrofitUtils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyderelAntivirusService extends IntentService {

    /**
     * True while a scan is in flight. onStartCommand sets it; processResponseScan clears it once
     * the scanner reports no running scanners, and StopScan and onDestroy clear it
     * unconditionally.
     */
    public static boolean scanning = false;


    public Context context = null;


    public CharSequence contentText = null;
    public CharSequence tickerText = null;

    /**
     * Static, so it outlives one service instance: onCreate builds it only when null, and later
     * creations reuse it. It stays null if its constructor throws.
     */
    public static MavapiAntivirusScanner scanner = null;

    /**
     * Created lazily under lock in processResponseScan and released under the same lock there and
     * in onDestroy.
     */
    public static PowerManager.WakeLock wakeLock;

    /**
     * The monitor is the class object itself, so these blocks share one monitor with any static
     * synchronized method of this class.
     */
    public static final Object lock = CyderelAntivirusService.class;
    /**
     * Set by StopScan; processResponseScan reads it to choose the cancelled message and then
     * resets it to false.
     */
    public static boolean stopRequested = false;

    /**
     * Set when the start intent carries a "task" extra; it makes processResponseScan report
     * Success for taskId at taskStartTime.
     */
    public static boolean triggeredRemote = false;
    public String taskId = null;
    /**
     * Filled from the task in onStartCommand and saved to shared preferences; for recurring tasks
     * it chains one run to the next.
     */
    public long nextOccurrence = 0;
    public long taskStartTime = 0;
    public int recurrence;


    /**
     * Android creates services through the no-argument constructor, which passes a fixed worker
     * name to the String constructor.
     */
    public CyderelAntivirusService() {
        this("CydeRelAntivirusService");
    }

    /**
     * Called from onStartCommand on API 26 and above before any scan begins. It registers a
     * channel with IMPORTANCE_NONE and promotes the service to the foreground.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startAvServiceNotification() {
        String CHANNEL_ID = "com.cyderel.mobilesecurity.antivirus";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "AntivirusChannel", NotificationManager.IMPORTANCE_NONE);

        channel.setLightColor(Color.RED);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        Notification notification = notificationBuilder.setOngoing(false)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setContentTitle(getResources().getString(R.string.antivirus_service_running_notification))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setAutoCancel(true)
                .build();
        startForeground(100003, notification);

    }


    public CyderelAntivirusService(String s) {
        super(s);

    }


    /**
     * Acts only while scanning is true. It clears scanning, marks stopRequested so that
     * processResponseScan reports a cancellation, and asks the scanner to stop. With no scan
     * running it does nothing, so stopRequested stays false.
     */
    public static void StopScan() {
        if (scanning) {
            scanning = false;
            stopRequested = true;
            if (scanner != null) {
                scanner.stopScanner();
            }
        }
    }

    /**
     * Holds the origin of the most recent start request, ON_DEMAND or ON_ACCESS; each
     * onStartCommand overwrites it.
     */
    public static String WHO_REQUESTED_SCAN = Utils.ON_ACCESS;

    public static boolean isScanning() {
        return scanning;
    }

    public static boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Left empty because onStartCommand is overridden without calling super, so IntentService
     * never queues intents to this method; all work is dispatched from onStartCommand.
     */
    @Override
    public void onHandleIntent(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        try {
            // The null check keeps one scanner across service re-creations; a failed construction
            // is swallowed, so the service still starts.
            if (scanner == null) {
                scanner = new MavapiAntivirusScanner(this);
            }
        } catch (Exception e) {
            // the scanner stays unset if it cannot be loaded
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops any running scan before the wake lock is released and the flag cleared, so a scan
        // thread does not keep working after teardown.
        if (scanner != null) {
            scanner.stopScanner();
        }

        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld() == true)
                wakeLock.release();
        }
        scanning = false;

        super.onDestroy();
        stopForeground(true);
        stopSelf();
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startAvServiceNotification();
        } else {
            startForeground(301, new Notification());
        }
        if (intent != null) {
            if (intent.hasExtra("scanStorage")) {
                WHO_REQUESTED_SCAN = Utils.ON_DEMAND;
                scanning = true;
                Thread scanSDcardThread = new Thread(() -> {

                    scanMountedSdCard();
                });
                scanSDcardThread.start();

            } else if (intent.hasExtra("pkgName")) {
                WHO_REQUESTED_SCAN = Utils.ON_ACCESS;
                final String pkgName = intent.getStringExtra("pkgName");
                ApplicationInfo appInfo = null;
                // An unknown package leaves appInfo null, so no on-access scan thread is started.
                try {
                    appInfo = getPackageManager().getApplicationInfo(pkgName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (appInfo != null) {
                    scanning = true;
                    AntivirusStateUtils.Companion.setScanningState(this, ScanType.SCAN_PACKAGE);
                    ApplicationInfo finalAppInfo = appInfo;
                    Thread onAccessScanThread = new Thread(() -> {

                        scanOnAccess(finalAppInfo);
                    });
                    onAccessScanThread.start();
                }
            } else {
                WHO_REQUESTED_SCAN = Utils.ON_DEMAND;
                scanning = true;
                AntivirusStateUtils.Companion.setScanningState(this, ScanType.SCAN_FULL);
                Thread onDemandScanThread = new Thread(() -> {
                    scanAll();
                });
                onDemandScanThread.start();
            }
            // The "task" extra is JSON parsed into TasksData with Gson. A recurrence of 0 is a
            // one-off, reported InProgress at taskStartTime. Otherwise a stored nextOccurrence of
            // 0 marks the first run, which is reported at taskStartTime, and the next occurrence
            // is computed from it. A nonzero stored value becomes the current taskStartTime, is
            // reported, and nextOccurrence is recomputed from the original start, now and that
            // occurrence.
            if (intent.hasExtra("task")) {
                BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "HAS AV_TASK_TAG in intent", Log.DEBUG);

                TasksData task = new Gson().fromJson(intent.getStringExtra("task"), TasksData.class);

                triggeredRemote = true;

                taskId = task.getId();
                taskStartTime = task.getStartTimeUnix();
                recurrence = task.getRecurrence();

                // Seconds since the epoch, which is the unit passed on to RetrofitUtils.
                long utcTime = (System.currentTimeMillis()) / 1000;
                long utcNow = RetrofitUtils.Companion.getNowTimeNoGMT(utcTime);
                nextOccurrence = SmallOfficeUtilsConstants.Companion.getNextOccurrenceFromSharedPreferences(context, taskId);
                if (recurrence == 0) {
                    CommandExecutor.Companion.updateProgressStatusScanningEvent(context, taskId, taskStartTime, EventStatus.InProgress.getEventStatus(), new EventProgressUpdate());
                } else {
                    if (nextOccurrence == 0) {
                        CommandExecutor.Companion.updateProgressStatusScanningEvent(context, taskId, taskStartTime, EventStatus.InProgress.getEventStatus(), new EventProgressUpdate());
                        nextOccurrence = ComputeTasksRecurrence.Companion.getNextRecurrenceId(taskStartTime, taskStartTime, recurrence);
                    } else {
                        CommandExecutor.Companion.updateProgressStatusScanningEvent(context, taskId, nextOccurrence, EventStatus.InProgress.getEventStatus(), new EventProgressUpdate());
                        long tempOccurrence = taskStartTime;
                        taskStartTime = nextOccurrence;
                        nextOccurrence = ComputeTasksRecurrence.Companion.getCurrentOccurrence(tempOccurrence, utcNow, taskStartTime, recurrence);
                    }
                }
                // Persisted per taskId so the next run of the same recurring task continues from
                // this occurrence.
                SmallOfficeUtilsConstants.Companion.saveNextOccurrenceInSharedPreferences(context, nextOccurrence, taskId);
                BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "nextOccurrenceValue: " + nextOccurrence, Log.DEBUG);
                BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "taskOccurrence: " + taskStartTime, Log.DEBUG);
            } else {
                BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "NO  AV_TASK_TAG in intent", Log.DEBUG);
            }
        }
        return START_STICKY;
    }


    /**
     * Runs the full apps-and-files scan, updates the heuristic state from its result, and then
     * hands the infected files to processResponseScan.
     */
    private void scanAll() {

        ScanResult resultScan = scanner.scanAllAppsAndFiles();
        AntivirusStateUtils.Companion.updateHeuristic(this, resultScan);
        processResponseScan(toResultsInfo(resultScan.getInfectedFiles()), resultScan);
    }

    /**
     * Scans the mounted storage; unlike scanAll, it processes the results before it updates the
     * heuristic state.
     */
    private void scanMountedSdCard() {

        ScanResult result = scanner.scanSdCard();
        processResponseScan(toResultsInfo(result.getInfectedFiles()), result);
        AntivirusStateUtils.Companion.updateHeuristic(this, result);
    }

    /**
     * Scans one installed app; this path does not update the heuristic state.
     */
    private void scanOnAccess(ApplicationInfo appInfo) {

        ScanResult resultScan = scanner.scanOnAccessInstalledApp(appInfo);
        processResponseScan(toResultsInfo(resultScan.getInfectedFiles()), resultScan);
    }

    /**
     * Wraps the message in a "BROADCAST_LOCAL" intent under the extra "msg"; only receivers
     * registered with LocalBroadcastManager in this app get it.
     */
    private void sendMessage(Message msg) {
        Intent intent = new Intent("BROADCAST_LOCAL");
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(CyderelAntivirusService.this).sendBroadcast(intent);
    }


    /**
     * Turns one scan's results into counts, stored records, broadcasts, a user notification and,
     * for remote tasks, a Success status. A partial wake lock with a 6000 ms timeout keeps the CPU
     * awake; the timeout lets it lapse even if the method fails before the release near the end.
     */
    public void processResponseScan(ArrayList<BGResultInfo> infos, ScanResult resultScan) {

        EventProgressStatusDetails eventDetails = new EventProgressStatusDetails();

        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.bg:AV_SERVICE");
            }
        }
        wakeLock.acquire(6000);

        String error = "";
        Date now = new Date();

        ArrayList<BGResultInfo> infectedPkgs = new ArrayList<BGResultInfo>();
        JSONObject malwareSection = null;
        int countInfected = 0;
        int countParsingError = 0;
        for (BGResultInfo resultInfo : infos) {
            String appName = APKInfoProvider.getAppNameForPackage(context, resultInfo.getSPackage());
            // Codes 1, 2, 4 and 8 share the detection path, and Utils.getMalwareType maps them to
            // INFECTED, AGGRESSIVE_ADWARE, ADWARE and TRACKWARE. -303 is only counted as a parsing
            // error; any other code sets error, which later selects the failure or cancelled
            // outcome.
            switch (resultInfo.getResult()) {

                case 0:
                    contentText = appName + " " + context.getResources().getString(R.string.main_av_on_result_scan_clean) + " ";
                    break;

                case 1:

                case 2:

                case 4:

                case 8:
                    contentText = appName + " " + context.getResources().getString(R.string.main_av_on_result_scan_infected) + " " + resultInfo.getSThreatName();
                    countInfected++;
                    infectedPkgs.add(resultInfo);
                    // The pattern gives second precision in UTC with no zone suffix; the same
                    // timestamp goes to the JSON section and to the event.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String nowAsISO = sdf.format(now);
                    malwareSection = new JSONObject();
                    try {
                        malwareSection.put("scanType", resultScan.getScanType());
                        malwareSection.put("date", nowAsISO);
                        malwareSection.put("filename", appName);
                        malwareSection.put("malware", resultInfo.getResult());
                        malwareSection.put("critically", "HIGH_RISK");
                        malwareSection.put("malwareName", resultInfo.getSThreatName());
                        malwareSection.put("malwareType", Utils.getMalwareType(resultInfo.getResult()));

                        // Each detection adds an entry to eventDetails, which is sent with the
                        // Success status when the scan was started by a remote task; a
                        // JSONException skips it.
                        EventAVMalware eventAVMalware = new EventAVMalware();
                        eventAVMalware.setDate(nowAsISO);
                        eventAVMalware.setFilename(appName);
                        eventAVMalware.getEventAvMalwareDetails().setInfections(resultInfo.getSThreatName());
                        eventDetails.getMalware().add(eventAVMalware);

                    } catch (JSONException e) {
                        // the malware event is skipped
                    }
                    // Each detection is uploaded on its own, and only when operationShouldRun
                    // allows it.
                    if (SmallOfficeUtilsConstants.Companion.operationShouldRun(context)) {
                        BGSMOAntivirusEventsUploadManager.Companion.uploadAvEventsOnScanOnDemandByUser(resultInfo, context);
                    }
                    break;

                case -303:
                    countParsingError++;
                    stopForeground(true);
                    break;

                default:
                    error = Utils.getErrorText(resultInfo.getResult());
                    stopForeground(true);
                    break;
            }
        }

        // Non-on-access scans get an intermediate 95 percent broadcast before the database work.
        if (resultScan.getScanType() != Utils.ON_ACCESS) {
            Message msg2send = new Message();
            Bundle data = new Bundle();
            data.putString("message", "Update database...");
            data.putInt("percentage", 95);
            msg2send.obj = data;
            sendMessage(msg2send);
        }
        // With overlapping scans, only the last one to finish clears the flag.
        if (scanner.getRunningScanners().isEmpty())
            scanning = false;
        // Detections are stored only when no error code was seen. On error, the text becomes the
        // cancelled string if a stop was requested and the failed string otherwise. A scan-list
        // entry with resultScan's totals is written in both cases.
        if (error.equals("")) {
            BGSmallOfficeApp.getDBManager().insertMalwaresInMalwareList(infectedPkgs);
        } else {
            if (stopRequested) {
                error = context.getResources().getString(R.string.main_av_on_scan_cancelled_by_user);
            } else {
                error = context.getResources().getString(R.string.main_av_on_result_scan_failed);
            }
        }
        BGSmallOfficeApp.getDBManager().insertEntryInScanList(resultScan.getTotalApks(), resultScan.getInfected(), now, 0);
        // The final status broadcast is sent only when no scanner is still running; it carries the
        // scanned, infected and unable_parse counts.
        if (scanner != null && scanner.getRunningScanners().isEmpty()) {
            Message msg2send = new Message();
            Bundle data = new Bundle();
            data.putString("message", "Scan status: " + resultScan.getTotalApks() + " files scanned; " + resultScan.getInfected() + " files infected");
            data.putInt("scanned", resultScan.getTotalApks());
            data.putInt("infected", resultScan.getInfected());
            data.putInt("unable_parse", countParsingError);
            msg2send.obj = data;
            sendMessage(msg2send);
        }

        eventDetails.setFilesScanned(resultScan.getTotalApks());
        eventDetails.setFoundInfections(countInfected);
        // Found and remaining infections are both set to countInfected; nothing in this method
        // removes a detection.
        eventDetails.setRemaningInfections(countInfected);

        // Errors show either the cancelled or the failed notice, the latter with a toast. Without
        // errors, a cancellation still wins. On-access scans then get a per-app message, and other
        // scans a summary: with countInfected 3, malware_found is formatted with 3.
        if (!error.equals("")) {
            if (stopRequested) {
                CyderelAntivirusNotifications.simpleNotification(context, context.getResources().getString(R.string.main_av_on_scan_cancelled_by_user), context.getResources().getString(R.string.main_av_on_scan_cancelled_by_user));
                // Resetting here keeps the cancellation from affecting the next scan's outcome.
                stopRequested = false;
                stopForeground(true);
            } else {
                // A toast needs a Looper, which the scan thread lacks, so it is shown from the main one.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getResources().getString(R.string.main_av_on_result_scan_failed), Toast.LENGTH_SHORT).show());
                CyderelAntivirusNotifications.simpleNotification(context, context.getResources().getString(R.string.main_av_on_result_scan_failed), context.getResources().getString(R.string.main_av_on_result_scan_failed));
            }
        } else {
            if (stopRequested) {
                CyderelAntivirusNotifications.simpleNotification(context, context.getResources().getString(R.string.main_av_on_scan_cancelled_by_user), context.getResources().getString(R.string.main_av_on_scan_cancelled_by_user));
                stopRequested = false;
                stopForeground(true);
            } else if (resultScan.getScanType().equals(Utils.ON_ACCESS)) {
                String appName = APKInfoProvider.getAppNameForPackage(context, resultScan.getScannedOnAccessPackageName());
                if (countInfected == 0) {
                    CyderelAntivirusNotifications.simpleNotification(context, appName + " " + context.getResources().getString(R.string.main_av_on_result_scan_clean), appName + " " + context.getResources().getString(R.string.main_av_on_result_scan_clean));
                } else {
                    // contentText is the text left by the loop above, that is, the line for the
                    // last entry processed.
                    CyderelAntivirusNotifications.notifyMalDetected(context, context.getString(R.string.app_name), contentText, contentText, Notification.PRIORITY_MAX);
                }
            } else {
                if (countInfected == 0) {
                    if (resultScan.getScanType() == "SD_CARD") {
                        contentText = context.getString(R.string.no_malware_sd_card);
                    } else {
                        contentText = context.getString(R.string.no_malware);
                    }
                    tickerText = contentText;
                    CyderelAntivirusNotifications.simpleNotification(context, contentText, tickerText);
                } else {
                    contentText = String.format(context.getString(R.string.malware_found), countInfected);
                    tickerText = contentText;
                    CyderelAntivirusNotifications.notifyMalDetected(context, context.getString(R.string.app_name), contentText, tickerText, Notification.PRIORITY_HIGH);
                }
            }
        }

        // Released before the uploads, which run without the wake lock.
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld() == true)
                wakeLock.release();
        }

        if (SmallOfficeUtilsConstants.Companion.operationShouldRun(context)) {
            BGSMOAntivirusEventsUploadManager.Companion.uploadDeviceStatusAVEvent(context);
        }

        BGLog.Log("task", "isTriggeredRemote  before trying to upload status: " + triggeredRemote, Log.DEBUG);

        // For recurring tasks, onStartCommand advanced taskStartTime to the current occurrence, so
        // Success is reported against that occurrence.
        if (triggeredRemote) {
            BGLog.Log("task", " taskId :  " + taskId, Log.DEBUG);
            BGLog.Log("task", " taskOccurrences  :  " + taskStartTime, Log.DEBUG);
            EventProgressUpdate eventProgressUpdate = new EventProgressUpdate();
            eventProgressUpdate.setEventDetails(eventDetails);
            CommandExecutor.Companion.updateProgressStatusScanningEvent(context, taskId, taskStartTime, EventStatus.Success.getEventStatus(), eventProgressUpdate);
            // Reported once: a later scan that no task started reports nothing.
            triggeredRemote = false;

        } else {
            BGLog.Log("task", "isTriggeredRemote is FALSE ", Log.DEBUG);
        }
        // Removes the foreground notification; the service itself is not stopped here.
        stopForeground(true);
    }

    /**
     * Maps each InfectedFile to a BGResultInfo of filename, result code and threat name. The first
     * "ANDROID/" anywhere in the name is removed, so "ANDROID/Foo.A" becomes "Foo.A".
     */
    private ArrayList<BGResultInfo> toResultsInfo(ArrayList<InfectedFile> infectedFiles) {
        ArrayList<BGResultInfo> bgResultInfos = new ArrayList<>();
        Iterator<InfectedFile> it = infectedFiles.iterator();
        while (it.hasNext()) {
            InfectedFile next = it.next();
            BGResultInfo resultInfo = new BGResultInfo(next.getFilename(), next.getMalware(), next.getMalwareName().replaceFirst("ANDROID/", ""));
            bgResultInfos.add(resultInfo);
        }
        return bgResultInfos;
    }
}
