/*
 * One updatable part of the SDK. Updater calls, in this order: beforeUpdate once per run before
 * anything is fetched; beforeDownload when the module's index changed, with the installed info
 * (null when none) and the new one; afterDownload once every module's files are in place, where
 * anything but DONE rolls the whole update back; afterUpdate with the final result. installPath
 * is the folder the module's files are downloaded into, ending in '/'.
 */
package com.brarilia.mavapi.update;

import android.content.Context;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.ModuleEntry;

import java.io.File;

public abstract class Module {
    /**
     * The configuration of the running update, set by beforeUpdate.
     */
    public MavapiConfig config;

    /**
     * Keeps the config and creates the install folder.
     */
    public UpdaterResult beforeUpdate(MavapiConfig config, Context context) {
        this.config = config;
        File folder = new File(installPath());
        if (!folder.exists() && !folder.mkdirs()) {
            return UpdaterResult.ERROR_BAD_CONFIGURATION;
        }
        return UpdaterResult.DONE;
    }

    public UpdaterResult beforeDownload(ModuleEntry existingInfo, ModuleEntry downloadedInfo) {
        return UpdaterResult.DONE;
    }

    public UpdaterResult afterDownload() {
        return UpdaterResult.DONE;
    }

    public void afterUpdate(UpdaterResult result) {
    }

    public abstract String installPath();
}
