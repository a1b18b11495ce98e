/*
 * The certificate whitelist MavapiAPC trusts locally: sha256 fingerprints (hex) of signing
 * certificates. loadWhitelist reads a plain text file with one fingerprint per line (blank lines
 * ignored, case ignored). update and updateFromServers fetch the avkccert-common-int module with
 * the Updater into the SDK's install path and load the file it installs there.
 */
package app.certs;

import android.content.Context;

import com.brarilia.mavapi.Mavapi;
import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.Updater;
import com.brarilia.mavapi.UpdaterResult;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WhitelistUpdater {
    public static final String MODULE_NAME = "avkccert-common-int";
    /** Name of the whitelist file the module installs in its install path. */
    public static final String WHITELIST_FILE = "avkccert.txt";

    /** Lower-case hex fingerprints; null until a whitelist has loaded. */
    public List<String> fingerprints;

    public boolean isWhitelisted(String fingerprint) {
        List<String> list = fingerprints;
        return list != null && fingerprint != null && list.contains(fingerprint.trim().toLowerCase(Locale.US));
    }

    /** Replaces the fingerprints with those of the file; false, keeping the old ones, when it cannot be read. */
    public boolean loadWhitelist(String path) {
        List<String> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim().toLowerCase(Locale.US);
                if (!line.isEmpty()) {
                    list.add(line);
                }
            }
        } catch (IOException e) {
            return false;
        }
        fingerprints = list;
        return true;
    }

    /** Updates from the update servers the SDK is configured with. */
    public boolean update(Context context) {
        return updateFromServers(context);
    }

    /**
     * Runs the Updater for the whitelist module only, on the given servers or, when none are
     * given, on the SDK's configured ones (the config's defaults when Mavapi is not initialized).
     * True when the module is installed or already up to date and its whitelist loaded.
     */
    public boolean updateFromServers(Context context, MavapiConfig.UpdateServer... servers) {
        MavapiConfig sdkConfig = Mavapi.getConfig();
        MavapiConfig.Builder builder = new MavapiConfig.Builder(context);
        if (sdkConfig != null) {
            builder.installPath = sdkConfig.getInstallPath();
            builder.updateServers = sdkConfig.getUpdateServers();
            builder.connectTimeout = sdkConfig.getConnectTimeout();
            builder.readTimeout = sdkConfig.getReadTimeout();
            builder.setProxy(sdkConfig.getProxyHost(), sdkConfig.getProxyPort());
            builder.setProductCode(sdkConfig.getProductCode());
        }
        if (servers != null && servers.length > 0) {
            builder.setUpdateServers(servers);
        }
        UpdaterResult result = new Updater().download(builder.setTargetModules(MODULE_NAME).build());
        if (result != UpdaterResult.DONE && result != UpdaterResult.UP_TO_DATE) {
            return false;
        }
        return loadWhitelist(Updater.modules.get(MODULE_NAME).installPath() + WHITELIST_FILE);
    }
}
