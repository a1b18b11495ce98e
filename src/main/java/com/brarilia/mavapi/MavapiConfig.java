/*
 * Holds the scanning engine's settings: file paths, update servers, network timeouts, proxy, scan
 * mode, archive depth and detection flags. Builder starts from defaults derived from the
 * application's data and native library directories. Its setters validate ranges silently and add
 * a trailing slash to paths, and build passes every value to the private constructor. Several
 * getters hand values out as strings, turning flags into "1" or "0" and the recursion depth into
 * decimal text. UpdateServer pairs an update URL with optional certificate pins, which it
 * normalises to the sha256/ form.
 */
package com.brarilia.mavapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MavapiConfig provides configuration for vdf, engine, temp etc.
 */
public final class MavapiConfig {

    /**
     * Directory name under the app's data directory used by every default engine path.
     */
    public static final String LIBRARY_ANTIVIRUS_NAME = "antivirus";

    /**
     * All fields are public, so besides the detection-flag setters any of them can also be
     * reassigned directly after build.
     */
    public String productCode, installPath, libPath, enginePath, engineDataPath, vdfPath,
            keyPath, tempPath;
    public List<UpdateServer> updateServers;
    public boolean randomizeUpdateServerList;
    public long connectTimeout;
    public long readTimeout;
    public String proxyHost;
    public int proxyPort;
    public boolean optimizeForSize;
    public String scanMode;
    public long archiveMaxRecursion;
    public boolean detectSpr, detectAppl, detectPfs, detectAdware, detectAdspy, detectPua;
    public Context appContext;
    public List<String> targetModules;

    /**
     * Shared by every Builder that never calls setUpdateServers; Arrays.asList makes it
     * fixed-size, so adding servers to it throws.
     */
    public static final List<UpdateServer> defaultUpdateServers = Arrays.asList(new UpdateServer("https://free.brarilia-update.com/update/"));

    private MavapiConfig(String productCode,
                         String installPath,
                         String libPath,
                         String enginePath,
                         String engineDataPath,
                         String vdfPath,
                         String keyPath,
                         String tempPath,
                         boolean optimizeForSize,
                         List<UpdateServer> updateServers,
                         boolean randomizeUpdateServerList,
                         long connectTimeout,
                         long readTimeout,
                         String proxyHost,
                         int proxyPort,
                         String scanMode,
                         long archiveMaxRecursion,
                         boolean detectSpr,
                         boolean detectAppl,
                         boolean detectPfs,
                         boolean detectAdware,
                         boolean detectAdspy,
                         boolean detectPua,
                         List<String> targetModules,
                         Context context) {
        this.productCode = productCode;
        this.installPath = installPath;
        this.libPath = libPath;
        this.enginePath = enginePath;
        this.engineDataPath = engineDataPath;
        this.vdfPath = vdfPath;
        this.keyPath = keyPath;
        this.tempPath = tempPath;
        this.updateServers = updateServers;
        this.randomizeUpdateServerList = randomizeUpdateServerList;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.optimizeForSize = optimizeForSize;
        this.scanMode = scanMode;
        this.archiveMaxRecursion = archiveMaxRecursion;
        this.detectSpr = detectSpr;
        this.detectAppl = detectAppl;
        this.detectPfs = detectPfs;
        this.detectAdware = detectAdware;
        this.detectAdspy = detectAdspy;
        this.detectPua = detectPua;
        this.targetModules = targetModules;
        // Only the application context is kept, not the Context passed in, so an Activity given to
        // the Builder is not retained by the config.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Turns a flag into "1" or "0", the form every detect and optimize getter returns.
     */
    private String boolToNum(boolean b) {
        return b ? "1" : "0";
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Returned as a decimal string, e.g. depth 5 becomes "5".
     */
    public String getArchiveMaxRecursion() {
        return Long.toString(archiveMaxRecursion);
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public String getDetectAdspy() {
        return boolToNum(detectAdspy);
    }

    public String getDetectAdware() {
        return boolToNum(detectAdware);
    }

    public String getDetectAppl() {
        return boolToNum(detectAppl);
    }

    public String getDetectPfs() {
        return boolToNum(detectPfs);
    }

    public String getDetectPua() {
        return boolToNum(detectPua);
    }

    public String getDetectSpr() {
        return boolToNum(detectSpr);
    }

    public String getEngineDataPath() {
        return engineDataPath;
    }

    public String getEnginePath() {
        return enginePath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public String getLibPath() {
        return libPath;
    }

    /**
     * Same "1"/"0" form as the detection getters.
     */
    public String getOptimizeForSize() {
        return boolToNum(optimizeForSize);
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public String getScanMode() {
        return scanMode;
    }

    public List<String> getTargetModules() {
        return targetModules;
    }

    public String getTempPath() {
        return tempPath;
    }

    public List<UpdateServer> getUpdateServers() {
        return updateServers;
    }

    public String getVDFPath() {
        return vdfPath;
    }

    public boolean isRandomizeUpdateServerList() {
        return randomizeUpdateServerList;
    }

    /**
     * The six detection flags are the only fields with setters on the built config.
     */
    public void setDetectAdspy(boolean detectAdspy) {
        this.detectAdspy = detectAdspy;
    }

    public void setDetectAdware(boolean detectAdware) {
        this.detectAdware = detectAdware;
    }

    public void setDetectAppl(boolean detectAppl) {
        this.detectAppl = detectAppl;
    }

    public void setDetectPfs(boolean detectPfs) {
        this.detectPfs = detectPfs;
    }

    public void setDetectPua(boolean detectPua) {
        this.detectPua = detectPua;
    }

    public void setDetectSpr(boolean detectSpr) {
        this.detectSpr = detectSpr;
    }

    public static class Builder {
        public String installPath, nativeLibPath, tempPath, engineDataPath, libPath, vdfPath, keyPath;
        /**
         * Defaults: the shared default server list with randomizing on, 60 s connect and 300 s
         * read timeouts, no proxy, and SMART mode. Archive recursion depth is 5, adspy and pua
         * detection are on, and the other detections are off.
         */
        public List<UpdateServer> updateServers = defaultUpdateServers;
        public boolean randomizeUpdateServerList = true;
        public long connectTimeout = 60L, readTimeout = 300L;
        public String proxyHost = null;
        public int proxyPort = 0;
        public boolean optimizeForSize = false;
        public String scanMode = "SMART";
        public long archiveMaxRecursion = 5L;
        public String productCode = "";
        public boolean detectSpr = false;
        public boolean detectAppl = false;
        public boolean detectPfs = false;
        public boolean detectAdware = false;
        public boolean detectAdspy = true;
        public boolean detectPua = true;
        /**
         * Default target module list; fixed-size, so it cannot be grown in place.
         */
        public List<String> targetModules = Arrays.asList("axvdf-common-int");
        public Context appContext;

        /**
         * Every default path comes from the application's dataDir. Install, engine data, vdf and
         * key paths all point to the same bin/antivirus/ directory, e.g. dataDir /data/data/pkg
         * gives /data/data/pkg/bin/antivirus/. The native library directory gets a trailing
         * separator and is copied into libPath too.
         */
        public Builder(Context context) {
            ApplicationInfo info = context.getApplicationInfo();
            this.installPath = String.format("%s/bin/%s/", info.dataDir, LIBRARY_ANTIVIRUS_NAME);
            this.nativeLibPath = info.nativeLibraryDir + File.separator;
            this.tempPath = String.format("%s/temp/", info.dataDir);
            this.engineDataPath = String.format("%s/bin/%s/", info.dataDir, LIBRARY_ANTIVIRUS_NAME);
            this.libPath = nativeLibPath;
            this.vdfPath = String.format("%s/bin/%s/", info.dataDir, LIBRARY_ANTIVIRUS_NAME);
            this.keyPath = String.format("%s/bin/%s/", info.dataDir, LIBRARY_ANTIVIRUS_NAME);
            this.appContext = context;
        }

        /**
         * Creates a config from the builder's current values. Later changes to the builder's
         * scalar fields do not reach it, but the list fields are shared by reference.
         */
        public MavapiConfig build() {
            return new MavapiConfig(productCode, installPath, nativeLibPath, libPath, engineDataPath, vdfPath, keyPath, tempPath, optimizeForSize, updateServers, randomizeUpdateServerList, connectTimeout, readTimeout, proxyHost, proxyPort, scanMode, archiveMaxRecursion, detectSpr, detectAppl, detectPfs, detectAdware, detectAdspy, detectPua, targetModules, appContext);
        }

        public Builder setArchiveMaxRecursion(long maxRecursion) {
            // Values outside 0 to 1000 are ignored without error, and the previous depth is kept.
            if (maxRecursion <= 1000L && maxRecursion >= 0L) {
                archiveMaxRecursion = maxRecursion;
            }
            return this;
        }

        public Builder setConnectTimeout(long seconds) {
            // Negative values or values above 2147483 are ignored silently, keeping the previous
            // timeout; setReadTimeout uses the same bounds.
            if (seconds <= 2147483L && seconds >= 0L) {
                connectTimeout = seconds;
            }
            return this;
        }

        public Builder setDetectAdspy(boolean detect) {
            detectAdspy = detect;
            return this;
        }

        public Builder setDetectAdware(boolean detect) {
            detectAdware = detect;
            return this;
        }

        public Builder setDetectAppl(boolean detect) {
            detectAppl = detect;
            return this;
        }

        public Builder setDetectPfs(boolean detect) {
            detectPfs = detect;
            return this;
        }

        public Builder setDetectPua(boolean detect) {
            detectPua = detect;
            return this;
        }

        public Builder setDetectSpr(boolean detect) {
            detectSpr = detect;
            return this;
        }

        public Builder setEngineDataPath(String path) {
            engineDataPath = path;
            // Appends a slash when it is missing, so "/sdcard/eng" becomes "/sdcard/eng/"; a null
            // path throws NullPointerException at endsWith.
            if (!engineDataPath.endsWith("/")) {
                engineDataPath += "/";
            }
            return this;
        }

        public Builder setInstallPath(String path) {
            installPath = path;
            // Appends a slash when it is missing, so "/sdcard/bin" becomes "/sdcard/bin/"; a null
            // path throws NullPointerException.
            if (!installPath.endsWith("/")) {
                installPath += "/";
            }
            return this;
        }

        public Builder setKeyPath(String path) {
            keyPath = path;
            // Appends a slash when it is missing; a null path throws NullPointerException.
            if (!keyPath.endsWith("/")) {
                keyPath += "/";
            }
            return this;
        }

        public Builder setOptimizeForSize(boolean optimize) {
            this.optimizeForSize = optimize;
            return this;
        }

        public Builder setProductCode(String code) {
            this.productCode = code;
            return this;
        }

        public Builder setProxy(String host, int port) {
            // Neither value is checked; the defaults are a null host and port 0.
            proxyHost = host;
            proxyPort = port;
            return this;
        }

        public Builder setRandomizeUpdateServerList(boolean randomize) {
            randomizeUpdateServerList = randomize;
            return this;
        }

        public Builder setReadTimeout(long seconds) {
            // Same 0 to 2147483 bounds as setConnectTimeout; out-of-range values keep the previous
            // timeout.
            if (seconds <= 2147483L && seconds >= 0L) {
                readTimeout = seconds;
            }
            return this;
        }

        public Builder setScanMode(String mode) {
            // Only the exact, case-sensitive strings SMART and ALL are accepted; anything else
            // keeps the current mode, and null throws NullPointerException.
            if (mode.equals("SMART") || mode.equals("ALL")) {
                scanMode = mode;
            }
            return this;
        }

        public Builder setTargetModules(String... modules) {
            // The list is backed by the given array and fixed-size.
            targetModules = Arrays.asList(modules);
            return this;
        }

        public Builder setUpdateServers(MavapiConfig.UpdateServer... servers) {
            // A null array gives an empty list, meaning no servers rather than the defaults.
            // Otherwise the list is fixed-size and backed by the array.
            updateServers = servers == null ? new ArrayList<UpdateServer>() : Arrays.asList(servers);
            return this;
        }

        public Builder setVdfPath(String path) {
            vdfPath = path;
            // Appends a slash when it is missing; a null path throws NullPointerException.
            if (!vdfPath.endsWith("/")) {
                vdfPath += "/";
            }
            return this;
        }
    }

    /**
     * Update URL plus optional certificate pins; the one-argument constructor leaves sslPins null.
     */
    public static class UpdateServer {
        public String address;
        public List<String> sslPins;

        public UpdateServer(String address) {
            this.address = address;
        }

        /**
         * @param address Full url for update http(s)://domain/path/to/update/
         * @param pins    List of one or more ssl pins to verify against
         */
        public UpdateServer(String address, String... pins) {
            this.address = address;
            // Copies the pins into a mutable list and rewrites each entry in place. A sha256//
            // prefix loses one slash, and a pin not starting with sha256 gets sha256/ added in
            // front. The prefix test looks at the original pin, so a sha256// pin is not prefixed
            // twice. Each result must be 51 characters, the 7-character sha256/ prefix plus the 44
            // Base64 characters of a SHA-256 digest; otherwise IllegalArgumentException is thrown,
            // leaving no object.
            this.sslPins = new ArrayList<>(Arrays.asList(pins));
            for (int i = 0; i < sslPins.size(); i++) {
                final String pin = sslPins.get(i);
                if (pin.startsWith("sha256//")) {
                    sslPins.set(i, pin.replace("sha256//", "sha256/"));
                }
                if (!pin.startsWith("sha256")) {
                    sslPins.set(i, "sha256/" + pin);
                }
                if (sslPins.get(i).length() != 51) {
                    throw new IllegalArgumentException("Each pin should follow this format: sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA= ");
                }
            }
        }

        public String getAddress() {
            return address;
        }

        public List<String> getSslPins() {
            return sslPins;
        }
    }
}
