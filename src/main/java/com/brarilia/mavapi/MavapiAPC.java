/*
 * Classifies Android packages as clean, infected or unknown. It first tries a local certificate
 * whitelist check and otherwise asks the cloud. initialize stores the API key, opens the Room
 * database and creates a persistent random id. It then starts a background thread that reloads the
 * saved whitelist, loads the native libraries and records every non-excluded installed package
 * once. queryInstalledAPKsSync reads those stored records, while queryStoredAPKs builds records
 * from APK files on disk. Both refresh the whitelist at most once a day, mark records that pass
 * checkApkBySignatures as CLEAN and send the rest to queryAPKsSync, which queries in pages and
 * writes the answers back to the database; all state lives in static fields shared by every
 * caller, so initialize must run before any query.
 */
package com.brarilia.mavapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.room.Room;
import androidx.sqlite.db.SimpleSQLiteQuery;

import sdk.apc.core.data.db.PackageDao;
import sdk.apc.core.data.db.PackageDaoImpl;
import sdk.apc.core.data.db.PackageRecord;
import app.certs.WhitelistUpdater;

import com.brarilia.mavapi.apc.db.APCDatabase;
import com.brarilia.mavapi.apc.filter.ApkTools;
import com.brarilia.mavapi.cloud.client.ApkQueryClient;
import com.brarilia.mavapi.paging.PagedList;
import com.brarilia.mavapi.utils.Hashes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Provides a fast way to check if a package is infected or clean.
 */
public final class MavapiAPC {

    /**
     * A listener interface to receive results regarding APKs scanning initialization
     */
    public interface InitializationCallback {

        /**
         * Callback for when the initialization of the analysis is done
         *
         * @param result {@code boolean} representing the result of the initialization (i.e. successful or not)
         */
        void onFinished(boolean result);

        /**
         * Return true if the package should be excluded from the analysis
         * @param packageInfo PackageInfo of the package
         */
        boolean onExcludePackage(PackageInfo packageInfo);
    }

    /**
     * Carries an optional numeric error code; code stays -1 when the message-only constructor is
     * used.
     */
    public static class MavapiAPCException extends Exception {
        public int code = -1;

        public MavapiAPCException(int code, String detailMessage) {
            super(detailMessage);
            this.code = code;
        }

        public MavapiAPCException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Returns the error code if provided by the API
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * Provides various detections and statuses related to an APK
     */
    public static class Result {
        /**
         * Represents an unknown state of an APK
         */
        public static final int UNKNOWN = 0;
        /**
         * Represents a clean APK. No detection has been found.
         */
        public static final int CLEAN = 1;
        /**
         * Represents an infected APK.
         */
        public static final int INFECTED = 2;

        /**
         * status holds one of UNKNOWN, CLEAN or INFECTED. detection is filled only from cloud
         * answers and stays null for results made with the two-argument constructor, such as
         * locally trusted packages.
         */
        public String pkgName;
        public int status;
        public String detection;

        public Result(String pkgName, int status) {
            this(pkgName, status, null);
        }

        public Result(String pkgName, int status, String detection) {
            this.pkgName = pkgName;
            this.status = status;
            this.detection = detection;
        }

        /**
         * Returns the detection name if the APK is infected
         *
         * @return Null or detection name if the APK is infected
         */
        public String getDetection() {
            return detection;
        }

        /**
         * Returns the package name of the APK
         */
        public String getPkgName() {
            return pkgName;
        }

        /**
         * Returns the status of the APK (i.e. {@link #UNKNOWN}, {@link #CLEAN}, {@link #INFECTED})
         */
        public int getStatus() {
            return status;
        }

        public void setDetection(String detection) {
            this.detection = detection;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public String toString() {
            // Uses Locale.US so the status number prints with ASCII digits whatever the device
            // locale, e.g. (pkg=com.x, category=2, detection=null).
            return String.format(Locale.US, "(pkg=%s, category=%d, detection=%s)", pkgName, status, detection);
        }
    }

    /**
     * The preferences file holds the keys rand_id, init_done, avkccert_path and
     * avkccert_last_update_on, read and written by the methods below.
     */
    public final static String APC_DB_NAME = "mavapi_apc";
    public final static String APC_PREF_NAME = "mavapi_apc_prefs";

    /**
     * Set by initialize; appContext and apcDb stay null until initialize has run with an accepted
     * key, and every query and whitelist method reads them.
     */
    public static Context appContext;
    public static APCDatabase apcDb;
    /**
     * Key sent with every cloud query; initialize and isInitialized both treat this exact literal
     * as no key.
     */
    public static String apiKey = "YOUR-API-KEY-HERE";
    /**
     * Per-install id, created once in initialize and passed with every page of cloud queries.
     */
    public static String randomId;
    /**
     * Single whitelist shared by all checks; while its fingerprints list is null or empty,
     * checkApkBySignatures always returns false.
     */
    public static final WhitelistUpdater certUpdater = new WhitelistUpdater();
    /**
     * When true, both query methods skip their once-a-day whitelist refresh; set through
     * setAutoUpdateAVKCCert.
     */
    public static boolean disableAutoUpdateVKCcert = false;

    /**
     * Returns true only when all of these hold: the whitelist is loaded, the record lists at least
     * one signature, and every listed signature is whitelisted. The signature hashes read from the
     * APK file must also equal the listed ones as sorted lists, and the native zipalign check must
     * pass. With useInstalledRecord true the file comes from the installed package's
     * publicSourceDir; with false the record's packageName is itself used as the file path. Any
     * exception, such as a package that is no longer installed, gives false.
     */
    public static boolean checkApkBySignatures(PackageRecord pkg, boolean useInstalledRecord) {
        try /*to check apk*/ {
            List<String> fingerprints = certUpdater.fingerprints;
            // With no whitelist nothing can be trusted, so every record falls through to the cloud
            // query.
            boolean dataWhitelisted = fingerprints != null && !fingerprints.isEmpty();
            if (!dataWhitelisted) { // Skip
                return false;
            }

            boolean status = false;
            if (pkg.signatures != null && !pkg.signatures.isEmpty()) {
                final String apkPath = useInstalledRecord ?
                        appContext.getPackageManager().getApplicationInfo(pkg.packageName, 0).publicSourceDir :
                        pkg.packageName;

                // The record stores its signature hashes comma-separated, e.g. "a1,b2" becomes
                // [a1, b2].
                List<String> pkgSignaturesList = Arrays.asList(pkg.signatures.split(","));
                List<String> fileSignaturesList = null;

                // Check against global whitelist
                for (String signature : pkgSignaturesList) {
                    // One non-whitelisted signature rejects the record before the APK file is
                    // opened at all.
                    if (!certUpdater.isWhitelisted(signature)) {
                        return false;
                    }
                }

                // Check signature integrity
                fileSignaturesList = ApkTools.getSignatureHashes(apkPath);
                // Both lists are sorted so that order is ignored. A record listing [b, a] matches
                // a file giving [a, b], while a missing or extra certificate on either side fails
                // the check.
                Collections.sort(pkgSignaturesList);
                Collections.sort(fileSignaturesList);
                if (fileSignaturesList.equals(pkgSignaturesList)) {
                    try {
                        // If the native library is not loaded, UnsatisfiedLinkError is caught and
                        // status stays false.
                        status = ApkTools.zipalign_check(apkPath);
                    } catch (UnsatisfiedLinkError e) {
                    }
                }
            }
            return status;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Queries the cloud in pages of 250 records, e.g. 600 records make three calls of 250, 250 and
     * 100. It returns results only for the records the client hands back. An exception from any
     * page leaves before the database write, so answers from earlier pages are not stored either.
     * Results are keyed by packageName, so a later record with the same packageName replaces an
     * earlier one.
     */
    public static Map<String, Result> queryAPKsSync(List<PackageRecord> packagesToCheck) throws MavapiAPCException {
        Map<String, Result> result = new HashMap<>();
        List<PackageRecord> apks = new ArrayList<>();

        PagedList<PackageRecord> pagedApksToCheck = PagedList.partition(packagesToCheck, 250);
        for (int i = 0; i < pagedApksToCheck.size(); i++) {
            List<PackageRecord> packages = pagedApksToCheck.get(i);
            List<PackageRecord> pageAnswers = ApkQueryClient.getInstance().query(apiKey, randomId, packages);
            apks.addAll(pageAnswers);
        }

        // Casts to the generated implementation to reach its database and update adapter directly.
        // All returned records are updated in one transaction: either every answer is stored or
        // none.
        PackageDaoImpl packageDao = (PackageDaoImpl) apcDb.packageDao();
        packageDao.database.beginTransaction();
        try {
            packageDao.updateAdapter.handleMultiple(apks);
            packageDao.database.setTransactionSuccessful();
        } finally {
            packageDao.database.endTransaction();
        }

        // Truncate the write-ahead log
        Cursor cursor = packageDao.database.query(new SimpleSQLiteQuery("pragma wal_checkpoint(truncate)"));
        try {
            if (cursor.moveToFirst()) {
                cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        for (PackageRecord apk: apks) {
            // A null status from the cloud becomes UNKNOWN; detection is passed through unchanged.
            result.put(apk.packageName, new Result(apk.packageName, apk.status != null ? apk.status : Result.UNKNOWN, apk.detection));
        }
        return result;
    }

    /**
     * Query APKs paths and return their scan results.
     *
     * @param apksPaths The list of APK paths.
     * @return A map containing the result for each APK.
     */
    public static Map<String, Result> queryStoredAPKs(List<String> apksPaths) throws MavapiAPCException {
        // Rejects a null, empty or placeholder key, which initialize never stores, so appContext
        // and apcDb below are set.
        if (apiKey == null || apiKey.isEmpty() || apiKey.equals("YOUR-API-KEY-HERE")) {
            throw new MavapiAPCException("MavapiAPC should first be initialized with a proper API key");
        }
        SharedPreferences preferences = appContext.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE);
        Map<String, Result> result = new HashMap<>();

        List<PackageRecord> apksToCheck = new ArrayList<>();

        // Auto-update AVKCCert if needed
        if (!disableAutoUpdateVKCcert) {
            // && binds tighter than ||, so update runs when no timestamp is stored, or when the
            // stored one is more than 86,400,000 ms (one day) old; otherwise update is not called.
            // The timestamp is written only when update returns true, so after a failed update
            // every later call tries again.
            if (!preferences.contains("avkccert_last_update_on") && certUpdater.update(appContext) || preferences.contains("avkccert_last_update_on") &&
                    System.currentTimeMillis() - preferences.getLong("avkccert_last_update_on", 0) > 24 * 60 * 60 * 1000 && certUpdater.update(appContext)) {
                preferences.edit().putLong("avkccert_last_update_on", System.currentTimeMillis()).apply();
            }
        }

        for (String apkPath : apksPaths) {
            // Perform some basic sanity checks.
            if (!apkPath.endsWith(".apk")) {
                continue;
            }
            if (!new File(apkPath).exists()) {
                continue;
            }
            // First asks for signatures. If the platform cannot parse the archive that way, it
            // retries without flags and finally asks the native apk_check. A path goes on with a
            // null packageInfo only when apk_check returns true; a missing native library counts
            // as not loadable.
            PackageInfo packageInfo = appContext.getPackageManager().getPackageArchiveInfo(apkPath,
                    PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                packageInfo = appContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
                if (packageInfo == null) {
                    boolean apkLoadable = false;
                    try {
                        apkLoadable = ApkTools.apk_check(apkPath);
                    } catch (UnsatisfiedLinkError e) {
                    }
                    if (!apkLoadable) {
                        continue;
                    }
                }
            }

            // Prepare data
            String hash = "";
            // size and hash are filled only while the file exists. dexSize sums the
            // uncompressed sizes of archive entries whose names end in .dex.
            long size = 0, dexSize = 0;
            File srcFile = new File(apkPath);
            if (srcFile.exists()) {
                size = srcFile.length();
                hash = Hashes.sha256File(srcFile);
                try {
                    // Any failure opening or reading the archive is swallowed, keeping whatever
                    // dex size had been summed so far.
                    ZipFile apkArchive = new ZipFile(srcFile.getCanonicalFile());
                    // Sum the sizes of the dex entries
                    try {
                        Enumeration<? extends ZipEntry> files = apkArchive.entries();
                        while (files.hasMoreElements()) {
                            ZipEntry file = files.nextElement();
                            // Each entry name is resolved through File.getCanonicalPath before the
                            // suffix test.
                            if (new File(file.getName()).getCanonicalPath().endsWith(".dex")) {
                                dexSize += file.getSize();
                            }
                        }
                    } finally {
                        apkArchive.close();
                    }
                } catch (Exception ignored) {
                }
            }

            StringBuilder signatures = new StringBuilder();
            // Each certificate adds its Hashes.sha256 value followed by a comma. An archive parsed
            // without signatures leaves the builder empty, which makes checkApkBySignatures return
            // false.
            if (packageInfo != null && packageInfo.signatures != null) {
                for (Signature cert : packageInfo.signatures) {
                    signatures.append(Hashes.sha256(cert.toByteArray()));
                    if (signatures.length() > 0) {
                        signatures.append(',');
                    }
                }
            }

            // Version, target SDK and minSdkVersion fields become -1 when packageInfo is null.
            // minSdkVersion is read only on API 24 and later, where ApplicationInfo exposes it.
            // Results of this method are keyed by pkg.packageName, and checkApkBySignatures with
            // false reads the file from that same field.
            PackageRecord pkg = new PackageRecord(
                    apkPath,
                    packageInfo == null ? null : packageInfo.versionName,
                    packageInfo == null ? -1 : packageInfo.versionCode,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    packageInfo == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? -1 : packageInfo.applicationInfo.minSdkVersion,
                    packageInfo == null ? -1 : packageInfo.applicationInfo.targetSdkVersion,
                    hash,
                    signatures.toString(),
                    dexSize,
                    size,
                    null,
                    null,
                    null
            );

            // Check using signature
            boolean sigCheckResult = checkApkBySignatures(pkg, false);
            // Trusted files are answered locally as CLEAN and never sent to the cloud.
            if (sigCheckResult) {
                result.put(pkg.packageName, new Result(pkg.packageName, Result.CLEAN));
                continue;
            }
            apksToCheck.add(pkg);
        }
        // Cloud answers are merged last, so a key present in both maps takes the cloud value.
        result.putAll(queryAPKsSync(apksToCheck));
        return result;
    }

    /**
     * Initializes MavapiAPC library and performs an initial analysis of installed packages.
     *
     * @param context  The context
     * @param apiKey   The API key
     * @param callback The callback triggered when the initialization is done
     */
    public static void initialize(final Context context, final String apiKey, final InitializationCallback callback) {
        // A null, empty or rejected key reports failure at once on the caller's thread and leaves
        // all static state untouched.
        if (apiKey == null || apiKey.isEmpty() || apiKey.equals("YOUR-API-KEY-HERE")) {
            callback.onFinished(false);
        } else {
            appContext = context.getApplicationContext();
            MavapiAPC.apiKey = apiKey;
            // Room's builder does not open the database here; it opens on first access, which
            // happens on the background thread below.
            apcDb = Room.databaseBuilder(appContext, APCDatabase.class, APC_DB_NAME).build();

            final SharedPreferences prefs = appContext.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE);
            // The id is a SHA-256 of a random UUID, generated on the first start and reused from
            // the preferences ever after.
            randomId = prefs.getString("rand_id", null);
            if (randomId == null) {
                randomId = Hashes.sha256(UUID.randomUUID().toString());
                prefs.edit().putString("rand_id", randomId).apply();
            }

            // Everything below runs on a new thread, so onFinished is called off the caller's
            // thread and this method returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Load VKCcert
                    if (prefs.contains("avkccert_path")) {
                        // Reloads the whitelist path saved by an earlier successful
                        // reloadAVKCCert. This works only because apiKey and appContext were
                        // assigned above, before the thread started.
                        reloadAVKCCert(prefs.getString("avkccert_path", ""));
                    }

                    // Load native libs
                    Mavapi.loadNativeLibs(context);

                    // The package snapshot is taken once per install. Once init_done is saved,
                    // later starts report success right after loading the libraries.
                    if (prefs.getBoolean("init_done", false)) {
                        callback.onFinished(true);
                        return;
                    }

                    try {
                        PackageManager pm = appContext.getPackageManager();
                        // API 28 and later ask for GET_SIGNING_CERTIFICATES, older versions for
                        // GET_SIGNATURES.
                        List<PackageInfo> packageInfoList = pm.getInstalledPackages(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                        PackageDao packageDao = apcDb.packageDao();
                        List<PackageRecord> pkgs = new ArrayList<>();

                        for (PackageInfo packageInfo : packageInfoList) {
                            // The callback decides per package. Excluded packages get no database
                            // record here, so this snapshot never offers them to
                            // queryInstalledAPKsSync.
                            if (!callback.onExcludePackage(packageInfo)) {
                                PackageRecord pkg = PackageRecord.fromPackageInfo(appContext, pm, packageInfo);
                                pkgs.add(pkg);
                            }
                        }

                        PackageDaoImpl packageDaoImpl = (PackageDaoImpl) packageDao;
                        packageDaoImpl.database.beginTransaction();
                        try {
                            // All records are inserted in one transaction, so a failure stores
                            // none of them.
                            packageDaoImpl.insertionAdapter.insert(pkgs);
                            packageDaoImpl.database.setTransactionSuccessful();
                        } finally {
                            packageDaoImpl.database.endTransaction();
                        }
                        // init_done is written only after the commit. Any exception skips it and
                        // reports false, so the snapshot is taken again on the next initialize.
                        prefs.edit()
                                .putBoolean("init_done", true)
                                .apply();

                        callback.onFinished(true);
                    } catch (Exception e) {
                        callback.onFinished(false);
                    }
                }
            }).start();
        }
    }

    /**
     * Query installed packages and return their results, performing a local trust check first
     *
     * @param packages List of packages to scan.
     * @return A map containing a clean result for each trusted package, otherwise the queried result
     */
    public static Map<String, Result> queryInstalledAPKsSync(@Nullable List<String> packages) throws MavapiAPCException {
        // Rejects a null, empty or placeholder key, which initialize never stores, so appContext
        // and apcDb below are set.
        if (apiKey == null || apiKey.isEmpty() || apiKey.equals("YOUR-API-KEY-HERE")) {
            throw new MavapiAPCException("MavapiAPC should first be initialized with a proper API key");
        }

        SharedPreferences preferences = appContext.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE);
        Map<String, Result> result = new HashMap<>();

        // Auto-update AVKCCert if needed
        if (!disableAutoUpdateVKCcert) {
            if (!preferences.contains("avkccert_last_update_on") &&
                    certUpdater.update(appContext) || preferences.contains("avkccert_last_update_on") &&
                    (System.currentTimeMillis() - preferences.getLong("avkccert_last_update_on", 0) > 24 * 60 * 60 * 1000) &&
                    certUpdater.update(appContext)
            ) {
                preferences.edit().putLong("avkccert_last_update_on", System.currentTimeMillis()).apply();
            }
        }

        PackageDao packageDao = apcDb.packageDao();
        // Candidates come from the records stored in the database, such as the snapshot written by
        // initialize, not from the live package manager.
        List<PackageRecord> pkgRecord = packageDao.getAllPackages();
        List<PackageRecord> apksToCheck = new ArrayList<>();

        for (PackageRecord pkg : pkgRecord) {
            // Records without an APK path are skipped, as are those not in the requested list; a
            // null packages list means every record is considered.
            if (pkg.apkPath == null || pkg.apkPath.isEmpty()) {
                continue;
            }
            if (packages != null && !packages.contains(pkg.packageName)) {
                continue;
            }
            // Looks up the current install location through publicSourceDir. If the package was
            // removed, the lookup throws, the check returns false and the record goes to the cloud
            // instead.
            boolean sigCheckResult = checkApkBySignatures(pkg, true);
            if (sigCheckResult) {
                result.put(pkg.packageName, new Result(pkg.packageName, Result.CLEAN));
                continue;
            }

            apksToCheck.add(pkg);
        }
        // Cloud answers are merged last, so a key present in both maps takes the cloud value.
        result.putAll(queryAPKsSync(apksToCheck));
        return result;
    }

    /**
     * Returns whether the library is initialized or not
     *
     * @return {@code true} if the library is initialized, otherwise, {@code false}
     */
    public static boolean isInitialized() {
        // Checks only the key; it neither waits for nor reports the background snapshot that
        // initialize starts.
        return apiKey != null && !apiKey.isEmpty() && !apiKey.equals("YOUR-API-KEY-HERE");
    }

    /**
     * Reload global whitelist for this API
     */
    public static boolean reloadAVKCCert(String certPath) {
        // Preliminary checks
        if (apiKey == null || apiKey.isEmpty()) {
            // Needs a non-empty key and path; otherwise it returns false and leaves the loaded
            // whitelist and saved path unchanged.
            return false;
        }

        if (certPath == null || certPath.length() == 0) {
            return false;
        }

        // The path is saved only when loading succeeds, so initialize reloads the last whitelist
        // that loaded on the next start.
        boolean success = certUpdater.loadWhitelist(certPath);
        if (success) {
            appContext.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE).edit().putString("avkccert_path", certPath).apply();
        }
        return success;
    }

    /**
     * Enable/disable auto-update of global whitelist (VKCcert)
     *
     * @param disable status
     */
    public static void setAutoUpdateAVKCCert(boolean disable) {
        // Preliminary checks
        if (apiKey == null || apiKey.isEmpty()) {
            return;
        }

        // Passing true disables the refresh. Calls made while apiKey is null or empty are ignored.
        MavapiAPC.disableAutoUpdateVKCcert = disable;
    }

    /**
     * Trigger update of the global whitelist (VKCcert)
     *
     * @param servers Optional list of update servers to try (SSL pinning verification can also be provided)
     */
    public static boolean updateAVKCCert(Context ctx, MavapiConfig.UpdateServer... servers) {
        // Preliminary checks
        if (apiKey == null || apiKey.isEmpty()) {
            return false;
        }

        // Success resets the one-day timer used by the query methods; failure leaves it alone, so
        // the next query may try again. The timestamp is written through appContext, so initialize
        // must have run first.
        boolean ret = certUpdater.updateFromServers(ctx, servers);
        if (ret) {
            appContext.getSharedPreferences(APC_PREF_NAME, Context.MODE_PRIVATE).edit().putLong("avkccert_last_update_on", System.currentTimeMillis()).apply();
        }
        return ret;
    }
}
