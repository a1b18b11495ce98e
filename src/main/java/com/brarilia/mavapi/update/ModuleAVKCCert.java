/*
 * The certificate whitelist module (avkccert-common-int). Its files go to the config's install
 * path. When its index changed, afterDownload has MavapiAPC reload the whitelist from each newly
 * installed file (MavapiAPC then remembers that path for its next start); while MavapiAPC is not
 * initialized there is nothing to reload. A whitelist that does not load fails the update with
 * ERROR_PARSE, which restores the old files.
 */
package com.brarilia.mavapi.update;

import android.content.Context;

import com.brarilia.mavapi.MavapiAPC;
import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.UpdaterResult;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;

public class ModuleAVKCCert extends Module {
    /**
     * The info downloaded in this run, or null while the module is unchanged.
     */
    public ModuleEntry downloadedInfo;

    @Override
    public UpdaterResult beforeUpdate(MavapiConfig config, Context context) {
        downloadedInfo = null;
        return super.beforeUpdate(config, context);
    }

    @Override
    public UpdaterResult beforeDownload(ModuleEntry existingInfo, ModuleEntry downloadedInfo) {
        this.downloadedInfo = downloadedInfo;
        return UpdaterResult.DONE;
    }

    @Override
    public UpdaterResult afterDownload() {
        if (downloadedInfo == null || !MavapiAPC.isInitialized()) {
            return UpdaterResult.DONE;
        }
        for (FileEntry file : downloadedInfo.files.values()) {
            String path = installPath() + file.name.substring(file.name.lastIndexOf("/") + 1);
            if (!MavapiAPC.reloadAVKCCert(path)) {
                return UpdaterResult.ERROR_PARSE;
            }
        }
        return UpdaterResult.DONE;
    }

    @Override
    public String installPath() {
        return config.getInstallPath();
    }
}
