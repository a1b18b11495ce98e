/*
 * Runs a module update: it checks the configuration, prepares each registered module, then tries
 * the update servers one after another. For each server it downloads every module's index,
 * compares it with the stored one, and for changed modules fetches the info file and the files it
 * lists, then applies them. Installed files that would be replaced are first renamed with a .bak
 * extension, so an error can delete the new downloads and restore the old files, while success
 * deletes the backups. The shared status lets another thread abort through attemptStopDownload,
 * and a stop forces ERROR_USER_ABORT. Only ERROR_DOWNLOAD moves on to the next server; after the
 * loop each module's afterUpdate receives the final result.
 */
package com.brarilia.mavapi;

import android.os.Build;

import com.brarilia.mavapi.update.Downloader;
import com.brarilia.mavapi.update.FailedValidationException;
import com.brarilia.mavapi.update.Module;
import com.brarilia.mavapi.update.ModuleAVKCCert;
import com.brarilia.mavapi.update.ModuleIndex;
import com.brarilia.mavapi.update.ModuleVDF;
import com.brarilia.mavapi.update.UpdateInfoParser;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import okio.BufferedSource;
import okio.Okio;

import static com.brarilia.mavapi.UpdaterResult.*;

/**
 * This class implements the logic for updating modules.
 * </p>
 * First, it checks the list of modules to be updated.
 * If there are modules that are not supported, or no modules or update servers are configured,
 * the updater will end execution, returning {@link UpdaterResult#ERROR_BAD_CONFIGURATION}.
 * </p>
 * After, configuration is validated, it checks if {@link MavapiConfig#getInstallPath()}
 * exists on the file system, and it creates it.
 * </p>
 * Next, modules that are asked to be updated are initialized.
 * Each module's beforeUpdate method gets called.
 * </p>
 * After, the downloader downloads the update metadata (index and info file) of each module.
 * If a module's index changed, the downloader downloads its files and the update is applied.
 */
public class Updater {
    /**
     * Shared with attemptStopDownload, which may run on another thread. download resets it and
     * then moves it through CHECKING, DOWNLOADING and DONE, and a refused move is treated as a
     * user abort.
     */
    public UpdaterStatus status = new UpdaterStatus();
    /**
     * Asks the status to stop. Only if it then reports stopped does it also interrupt the
     * downloader, so a running transfer ends. The status's response is returned either way.
     */
    public UpdaterStatus.AbortResponse attemptStopDownload(){
        UpdaterStatus.AbortResponse response = status.stop();
        if (status.isStopped()) {
            downloader.attemptStop();
        }
        return response;
    }
    /**
     * Map containing all modules handled by {@link Updater}
     */
    public static final HashMap<String, Module> modules = new HashMap<String, Module>() {
        {
            // The map is static and built once, so every Updater shares these module instances.
            // Each target module name in the config must be a key here, or download returns
            // ERROR_BAD_CONFIGURATION.
            put("axvdf-common-int", new ModuleVDF());
            put("avkccert-common-int", new ModuleAVKCCert());
        }
    };

    /**
     * Download object, that will download all update files.
     */
    public Downloader downloader = new Downloader();

    /**
     * Start updating all modules, listed in {@link MavapiConfig#getTargetModules()}.
     *
     * @return value from {@link UpdaterResult} list
     * @see #download(MavapiConfig)
     */
    public UpdaterResult download() {
        return download(Mavapi.getConfig());
    }



    /**
     * Start updating all modules, listed in {@link MavapiConfig#getTargetModules()}.
     */
    public UpdaterResult download(MavapiConfig config) {
        // Starts as DONE and each later phase overwrites it. The server loop relies on it still
        // being DONE when no module has reported an error.
        UpdaterResult result = DONE;
        String installPath = config.getInstallPath();
        File installFolder = new File(installPath);

        // Clears the state left by an earlier run before any checks, so even an early
        // configuration error leaves a fresh status.
        status.reset();

        // Check if config is valid
        if (config.getTargetModules().size() == 0) {
            return ERROR_BAD_CONFIGURATION;
        }
        if (config.getUpdateServers().size() == 0) {
            return ERROR_BAD_CONFIGURATION;
        }
        // Every target must be registered, because later code calls modules.get(module) without a
        // null check.
        for (String moduleName : config.getTargetModules()) {
            if (!modules.containsKey(moduleName)) {
                return ERROR_BAD_CONFIGURATION;
            }
        }
        // A refused move to CHECKING ends the run before any folder is created or any file is
        // downloaded.
        if(!status.trySetStatus(UpdaterStatus.STATUS.CHECKING)) {
            return ERROR_USER_ABORT;
        }

        // If mkdirs returns false and the folder is still missing, this is reported as a
        // configuration error.
        if (!installFolder.exists() && !installFolder.mkdirs()) {
            return ERROR_BAD_CONFIGURATION;
        }
        // Both maps are keyed by module name and rebuilt for each server tried. backups holds the
        // files to rename to .bak, and downloadedFiles holds the entries listed in each changed
        // module's info file.
        Map<String, List<File>> backups = new HashMap<>();
        Map<String, List<FileEntry>> downloadedFiles = new HashMap<>();

        List<MavapiConfig.UpdateServer> updateServers = config.getUpdateServers();
        // Shuffling only changes the order in which servers are tried below.
        if (config.isRandomizeUpdateServerList()) {
            Collections.shuffle(updateServers);
        }

        List<String> modulesToUpdate = config.getTargetModules();

        // Initialize all modules prior to first update
        if (config.getTargetModules().contains("axvdf-common-int")) {
            // The VDF module is prepared ahead of all the others and is skipped in the loop below.
            // Its engine and VDF versions also go into the User-Agent string.
            result = modules.get("axvdf-common-int").beforeUpdate(config, config.getAppContext());
            if (result != DONE) {
                return result;
            }
        }

        for (String module : modulesToUpdate) {
            // A stop is checked before each module's beforeUpdate, so a long preparation can still
            // be cut short.
            if (status.isStopped()) {
                return ERROR_USER_ABORT;
            }
            if (module.equals("axvdf-common-int")) {
                continue;
            }
            result = modules.get(module).beforeUpdate(config, config.getAppContext());
            if (result != DONE) {
                return result;
            }
        }

        // Download index and info file for each module, check condition
        // Download all files using downloader class
        String userAgent = String.format(Locale.US, "@AUVI@1.0;MAVAPI-MAVUpdate/%s.%d (%s; MAVAPI; ; AVE %s; VDF %s; %s %d (%s %s %s) %s; ; ; ; ; ; ; )",
                "2.3.0", 209,
                config.getProductCode(),
                ((ModuleVDF) modules.get("axvdf-common-int")).getEngineVersion(), // AVE-version
                ((ModuleVDF) modules.get("axvdf-common-int")).getVdfVersion(), // VDF-version
                "Android API ", Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, Build.FINGERPRINT, // Device info
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US).format(new Date()));

        // The downloader is set up once for all servers. The User-Agent header carries the product
        // code, the VDF module's versions, device build details and the current time.
        downloader.initialize(config);
        downloader.setAdditionalHeader("User-Agent", userAgent);

        // A refused move to DOWNLOADING returns before any request is made.
        if(!status.trySetStatus(UpdaterStatus.STATUS.DOWNLOADING)) {
            return ERROR_USER_ABORT;
        }

        // Servers are tried in list order. The maps are cleared so that a failed attempt leaves
        // nothing behind for the next server.
        for (MavapiConfig.UpdateServer server : updateServers) {
            downloadedFiles.clear();
            backups.clear();
            result = DONE;
            // Set once every backup is made; before that the listed names are still the live files.
            boolean downloadStarted = false;
            try {
                boolean anyModuleChanged = false;
                for (String module : modulesToUpdate) {
                    backups.put(module, new ArrayList<>());
                    downloadedFiles.put(module, new ArrayList<>());

                    // Download index first
                    String indexContents = downloader.downloadIndex(module, server.getAddress());
                    ModuleIndex index = ModuleIndex.Parse.fromString(indexContents);

                    // Check if index is new
                    if (!hasModuleIndexChanged(config, module, index)) {
                        // An unchanged index skips the module, but its empty lists are already
                        // registered, so the later loops still find an entry for it.
                        continue;
                    }

                    // Index changed, download info file
                    String infoContents = downloader.downloadInfo(index, module, server.getAddress());

                    // Save index and info file
                    File infoFile = new File(config.getInstallPath() + module + ".info");

                    // Write both index and info file
                    File downloadedInfoFile = FileUtils.writeTextToFile(infoFile.getAbsolutePath() + ".tmp", infoContents);
                    // Both are written with a .tmp suffix. They replace the live .idx and .info
                    // only after every file has downloaded, and cleanup deletes them otherwise.
                    FileUtils.writeTextToFile(config.getInstallPath() + module + ".idx.tmp", indexContents);

                    ModuleEntry downloadedInfo = UpdateInfoParser.verifyAndParseFile(downloadedInfoFile);
                    // The installed info file is parsed as well, so the module can compare the old
                    // and new entries in beforeDownload.
                    ModuleEntry existingInfo = UpdateInfoParser.verifyAndParseFile(infoFile);

                    result = modules.get(module).beforeDownload(existingInfo, downloadedInfo);
                    if (result != DONE) {
                        // result already holds the module's error here, and the UpdaterException
                        // catch keeps it.
                        throw new UpdaterException("Conditions for downloading " + module + " where not met. Error " + result);
                    }

                    downloadedFiles.get(module).addAll(downloadedInfo.files.values());
                    // The live .info and .idx are queued for backup while their new versions still
                    // sit in .tmp files.
                    backups.get(module).add(new File(config.getInstallPath() + module + ".info"));
                    backups.get(module).add(new File(config.getInstallPath() + module + ".idx"));
                    anyModuleChanged = true;
                }

                // No module index changed
                if (result == DONE && !anyModuleChanged) {
                    // Reached only when every module's index matched the stored one. The finally
                    // block still runs, but rollback, cleanup and afterUpdate are skipped.
                    return UP_TO_DATE;
                }

                // Register the files that get replaced for backup
                for (String module : modulesToUpdate) {
                    for (FileEntry file : downloadedFiles.get(module)) {
                        // The backup path keeps only the part of the name after the last '/'. For
                        // example, dir/a.vdf maps to installPath() plus a.vdf, while a name
                        // without '/' gives lastIndexOf -1 and is used whole.
                        backups.get(module).add(new File(modules.get(module).installPath()
                                + file.name.substring(file.name.lastIndexOf("/") + 1)));
                    }
                }

                for (String module : modulesToUpdate) {
                    // Appends .bak to every listed file, and a null return counts as a failed
                    // backup. The renamed list replaces the originals, so rollback and deletion
                    // work on the .bak names.
                    List<File> backedUpFiles = FileUtils.addExtension(backups.get(module), ".bak");
                    if (backedUpFiles == null) {
                        result = ERROR_BACKUP;
                        throw new UpdaterException("Failed to create backup");
                    }
                    backups.put(module, backedUpFiles);
                }

                // Start downloading files
                downloadStarted = true;
                for (String module : modulesToUpdate) {
                    for (FileEntry file : downloadedFiles.get(module)) {
                        // Each file is fetched into its own module's install path from the server
                        // currently being tried.
                        downloader.downloadFile(file, modules.get(module).installPath(), server.getAddress());
                    }
                }

                // A refused move to DONE ends the attempt before any .tmp file is renamed, and the
                // rollback below restores the backups.
                if(!status.trySetStatus(UpdaterStatus.STATUS.DONE)){
                    result = ERROR_USER_ABORT;
                    throw new UpdaterException("Update stopped");
                }
                // Loops over every target module, but only modules whose index changed have .tmp
                // files to rename.
                for (String module : config.getTargetModules()) {
                    // Move all tmp files to .idx and .info
                    String indexFileWithTempExtension = config.getInstallPath() + module + ".idx.tmp";
                    File tmpIndexFile = new File(indexFileWithTempExtension);
                    if(tmpIndexFile.exists()){
                        tmpIndexFile.renameTo(new File(config.getInstallPath() + module + ".idx"));
                    }

                    String infoFileWithTempExtension = config.getInstallPath() + module + ".info.tmp";
                    File tmpInfoFile = new File(infoFileWithTempExtension);
                    if(tmpInfoFile.exists()){
                        tmpInfoFile.renameTo(new File(config.getInstallPath() + module + ".info"));
                    }
                }

                // Applying changes
                for (String module : config.getTargetModules()) {
                    // afterDownload runs only after all modules' files and metadata are in place.
                    // A failure throws so that the rollback below restores the backups.
                    result = modules.get(module).afterDownload();
                    if (result != DONE) {
                        throw new UpdaterException("Failed to apply changes for " + module + ". Error: " + result);
                    }
                }
            } catch (UpdaterException e) {
                // result already holds the error that caused the exception
            } catch (FailedValidationException e) {
                result = ERROR_VALIDATION;
            } catch (SSLPeerUnverifiedException e) {
                result = ERROR_SSL_PINNING_FAILED;
            } catch (IOException e) {
                result = ERROR_DOWNLOAD;
            } catch (ParseException e) {
                result = ERROR_PARSE;
            } catch (Downloader.UserAbortException e) {
                result = ERROR_USER_ABORT;
            } catch (Downloader.DownloaderException e) {
                result = ERROR_DOWNLOAD;
            } catch (ExceptionInInitializerError e) {
                // ExceptionInInitializerError is an Error, not an Exception, so it needs its own
                // catch; the catch for Exception below would not see it.
                result = ERROR_INITIALIZATION_REQUIRED;
            } catch (Exception e) {
                result = ERROR_INTERNAL;
            } finally {
                // A stop requested at any time during this attempt overrides the attempt's result,
                // which also ends the server loop.
                if(status.isStopped()){
                    result = ERROR_USER_ABORT;
                }
            }

            // Delete new files on error, rollback backed up files using backup list
            if (result != DONE) {
                // Deletes each downloaded file by its full listed name under the module's install
                // path. The null checks skip modules the attempt never reached, and nothing is
                // deleted before the downloads began.
                for (String module : modulesToUpdate) {
                    List<FileEntry> moduleFiles = downloadedFiles.get(module);
                    if (moduleFiles == null || !downloadStarted) {
                        continue;
                    }
                    for (FileEntry file : moduleFiles) {
                        File fileDownloaded = new File(modules.get(module).installPath(), file.name);
                        FileUtils.deleteFile(fileDownloaded);
                    }
                }
                for (String module : modulesToUpdate) {
                    if (backups.get(module) == null) {
                        continue;
                    }
                    // Stripping .bak puts the old files back under their original names.
                    FileUtils.removeExtension(backups.get(module), ".bak");
                }
            } else {
                // Finally if result is DONE, delete all backup files
                for (String module : modulesToUpdate) {
                    // On success the .bak copies, including the old .info and .idx, are no longer
                    // needed.
                    FileUtils.deleteFiles(backups.get(module));
                }
            }
            // Runs after either branch and removes any .bak or .tmp files still left over.
            cleanup(config);

            // Only a download error makes the next server worth trying
            if (result != ERROR_DOWNLOAD) {
                // Any other error, such as a validation or SSL pinning failure, ends the loop at
                // once. If every server yields ERROR_DOWNLOAD, that becomes the final result.
                break;
            }
        }

        for (String moduleName : config.getTargetModules()) {
            if (!modules.containsKey(moduleName)) {
                continue;
            }
            // Every registered target module receives the final result, DONE included.
            modules.get(moduleName).afterUpdate(result);
        }

        return result;
    }

    /**
     * Deletes every file ending in .bak or .tmp from the shared install path and from each target
     * module's install path. A directory that cannot be listed returns null and is skipped.
     */
    private void cleanup(MavapiConfig config) {
        ArrayList<String> cleanupDirectories = new ArrayList<>();
        cleanupDirectories.add(config.getInstallPath());
        for (String module : config.getTargetModules()) {
            cleanupDirectories.add(modules.get(module).installPath());
        }

        for (String directoryName : cleanupDirectories) {
            File directory = new File(directoryName);
            String[] files = directory.list();
            if(files == null){
                continue;
            }
            for (String fileName : files) {
                if (fileName.endsWith(".bak") || fileName.endsWith(".tmp")) {
                    FileUtils.deleteFile(new File(directory, fileName));
                }
            }
        }
    }

    /**
     * Reads the stored index as UTF-8 with Okio and compares its parsed form with the new index
     * using equals. A missing file, or any read or parse failure, counts as changed, so the module
     * is downloaded.
     */
    public boolean hasModuleIndexChanged(MavapiConfig config, String module, ModuleIndex index) {
        try {
            File indexFile = new File(
                    String.format("%s/%s.idx", config.getInstallPath(), module));

            if (indexFile.exists()) {
                try (BufferedSource source = Okio.buffer(Okio.source(indexFile))) {
                    String contents = source.readUtf8();
                    return !ModuleIndex.Parse.fromString(contents).equals(index);
                }
            }

        } catch (Exception ignore) {

        }
        return true;
    }

    /**
     * Thrown inside the server loop after result has been set to the failing value, so its catch
     * leaves result unchanged.
     */
    public class UpdaterException extends Exception {
        public UpdaterResult code = DONE;

        public UpdaterException(String message) {
            super(message);
        }
    }
}
