/*
 * The virus definitions module (axvdf-common-int). Its files go to the config's VDF path, where
 * the engine loads every *.vdf file each time a scanner is created, so scanners made after an
 * update use the new definitions. The engine and VDF versions, sent in the updater's User-Agent,
 * are asked from the engine in beforeUpdate; without an initialized Mavapi they stay as they were.
 */
package com.brarilia.mavapi.update;

import android.content.Context;

import com.brarilia.mavapi.Mavapi;
import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.MavapiException;
import com.brarilia.mavapi.MavapiScanner;
import com.brarilia.mavapi.UpdaterResult;

public class ModuleVDF extends Module {
    public String engineVersion = "0.0.0.0";
    public String vdfVersion = "0.0.0.0";

    @Override
    public UpdaterResult beforeUpdate(MavapiConfig config, Context context) {
        UpdaterResult result = super.beforeUpdate(config, context);
        if (result == UpdaterResult.DONE && Mavapi.isInitialized()) {
            try {
                MavapiScanner scanner = new MavapiScanner(config);
                engineVersion = scanner.getEngineVersion();
                vdfVersion = scanner.getVdfVersion();
                scanner.destroy();
            } catch (MavapiException e) {
                // The versions of the last successful read are kept.
            }
        }
        return result;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public String getVdfVersion() {
        return vdfVersion;
    }

    @Override
    public String installPath() {
        return config.getVDFPath();
    }
}
