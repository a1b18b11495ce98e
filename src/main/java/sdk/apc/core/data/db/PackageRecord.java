/*
 * One package known to MavapiAPC, stored as a row of the packages table. For an installed package
 * packageName is its package name and apkPath its installed file; for an APK file on disk
 * (queryStoredAPKs) packageName holds the file path. status, detection and checkedOn stay null
 * until the cloud has answered for the record.
 */
package sdk.apc.core.data.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.brarilia.mavapi.utils.Hashes;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Entity(tableName = "packages")
public class PackageRecord {
    @PrimaryKey
    @NonNull
    public String packageName;
    public String versionName;
    public int versionCode;
    public String apkPath;
    public String label;
    public String installer;
    public Long firstInstallTime;
    public Long lastUpdateTime;
    public Integer flags;
    public int minSdkVersion;
    public int targetSdkVersion;
    public String sha256;
    /** sha256 of each signing certificate, comma-separated. */
    public String signatures;
    public long dexSize;
    public long fileSize;
    /** One of MavapiAPC.Result UNKNOWN, CLEAN or INFECTED, as the cloud answered. */
    public Integer status;
    public String detection;
    /** When the cloud answered, in ms since the epoch. */
    public Long checkedOn;

    public PackageRecord(@NonNull String packageName, String versionName, int versionCode, String apkPath,
                         String label, String installer, Long firstInstallTime, Long lastUpdateTime,
                         Integer flags, int minSdkVersion, int targetSdkVersion, String sha256,
                         String signatures, long dexSize, long fileSize, Integer status,
                         String detection, Long checkedOn) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.apkPath = apkPath;
        this.label = label;
        this.installer = installer;
        this.firstInstallTime = firstInstallTime;
        this.lastUpdateTime = lastUpdateTime;
        this.flags = flags;
        this.minSdkVersion = minSdkVersion;
        this.targetSdkVersion = targetSdkVersion;
        this.sha256 = sha256;
        this.signatures = signatures;
        this.dexSize = dexSize;
        this.fileSize = fileSize;
        this.status = status;
        this.detection = detection;
        this.checkedOn = checkedOn;
    }

    /**
     * Builds the record of an installed package. packageInfo must carry its signing certificates
     * (GET_SIGNING_CERTIFICATES from API 28, GET_SIGNATURES before); hash, sizes stay empty when
     * the installed file cannot be read.
     */
    public static PackageRecord fromPackageInfo(Context context, PackageManager pm, PackageInfo packageInfo) {
        String apkPath = packageInfo.applicationInfo.publicSourceDir;
        String hash = "";
        long size = 0, dexSize = 0;
        File apk = apkPath == null ? null : new File(apkPath);
        if (apk != null && apk.isFile()) {
            size = apk.length();
            hash = Hashes.sha256File(apk);
            try (ZipFile archive = new ZipFile(apk)) {
                Enumeration<? extends ZipEntry> entries = archive.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".dex")) {
                        dexSize += entry.getSize();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        Signature[] certs = packageInfo.signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            certs = packageInfo.signingInfo.getApkContentsSigners();
        }
        StringBuilder signatures = new StringBuilder();
        if (certs != null) {
            for (Signature cert : certs) {
                if (signatures.length() > 0) {
                    signatures.append(',');
                }
                signatures.append(Hashes.sha256(cert.toByteArray()));
            }
        }

        return new PackageRecord(
                packageInfo.packageName,
                packageInfo.versionName,
                packageInfo.versionCode,
                apkPath,
                pm.getApplicationLabel(packageInfo.applicationInfo).toString(),
                pm.getInstallerPackageName(packageInfo.packageName),
                packageInfo.firstInstallTime,
                packageInfo.lastUpdateTime,
                packageInfo.applicationInfo.flags,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? -1 : packageInfo.applicationInfo.minSdkVersion,
                packageInfo.applicationInfo.targetSdkVersion,
                hash,
                signatures.toString(),
                dexSize,
                size,
                null,
                null,
                null
        );
    }
}
